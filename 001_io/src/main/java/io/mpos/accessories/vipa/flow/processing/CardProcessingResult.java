/*
 * Result of CardDataParser. It holds either a recognized card type, with magstripe details for
 * magstripe cards, or no card type. In the untyped case, missingTrackData tells a missing-track
 * result apart from an unrecognized card.
 */
package io.mpos.accessories.vipa.flow.processing;

import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.paymentdetails.MagstripeInformation;

public final class CardProcessingResult {

    private boolean missingTrackData;
    private boolean hasCardType;
    private AbstractCardProcessingModule.CardType cardType;
    private MagstripeInformation magstripeInformation;

    /**
     * Typed result: hasCardType is true and missingTrackData false.
     */
    private CardProcessingResult(AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation) {
        this.hasCardType = true;
        this.missingTrackData = false;
        this.cardType = cardType;
        this.magstripeInformation = magstripeInformation;
    }

    /**
     * Untyped result: hasCardType is set false regardless of the argument, and cardType and
     * magstripeInformation stay null.
     */
    private CardProcessingResult(boolean hasCardType, boolean missingTrackData) {
        this.hasCardType = false;
        this.missingTrackData = missingTrackData;
    }

    /**
     * No card type and no missing-track flag.
     */
    public static CardProcessingResult notRecognized() {
        return new CardProcessingResult(false, false);
    }

    /**
     * No card type, with missingTrackData true.
     */
    public static CardProcessingResult trackDataMissing() { return new CardProcessingResult(false, true); }

    public static CardProcessingResult create(AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation) {
        return new CardProcessingResult(cardType, magstripeInformation);
    }


    public boolean isMissingTrackData() { return this.missingTrackData; }

    /**
     * False for both notRecognized and trackDataMissing; check it before getCardType, which
     * returns null in those cases.
     */
    public boolean isCardTyped() {
        return this.hasCardType;
    }

    public AbstractCardProcessingModule.CardType getCardType() { return this.cardType; }

    public MagstripeInformation getMagstripeInformation() { return this.magstripeInformation; }
}
