/*
 * Turns a reader card-status reply into a CardProcessingResult. It reads the present and ready
 * flags from the card status, and an enabled bit from the raw card-status tag. It also copies
 * masked track 2, SRED data and the SRED key serial number into a CardData holder. From these
 * flags it picks EMV, ICC or magstripe, or reports the card as not recognized. For magstripe it
 * builds MagstripeInformation from the copied texts, or reports missing track data.
 */
package io.mpos.accessories.vipa.flow.processing;

import io.mpos.accessories.vipa.VipaAccessoryHandlerChain;
import io.mpos.accessories.vipa.helpers.MagstripeInformationFactory;
import io.mpos.accessories.vipa.responses.CardData;
import io.mpos.accessories.vipa.responses.CardStatus;
import io.mpos.accessories.vipa.responses.CardStatusSpec;
import io.mpos.accessories.vipa.tags.VipaMaskedTrack1;
import io.mpos.accessories.vipa.tags.VipaMaskedTrack2;
import io.mpos.accessories.vipa.tags.VipaMaskedTrack3;
import io.mpos.accessories.vipa.tags.VipaSredData;
import io.mpos.accessories.vipa.tags.VipaSredKeySerialNumber;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.mpivipa.TagMpiVipaCardStatus;
import io.mpos.specs.mpivipa.TagMpiVipaTrack1;
import io.mpos.specs.mpivipa.TagMpiVipaTrack2;
import io.mpos.specs.mpivipa.TagMpiVipaTrack3;

public final class CardDataParser {

    /**
     * Creates the magstripe details for magstripe cards only.
     */
    private MagstripeInformationFactory magstripeInformationFactory;

    public CardDataParser(MagstripeInformationFactory magstripeInformationFactory) {
        this.magstripeInformationFactory = magstripeInformationFactory;
    }

    public final CardProcessingResult parseCardData(TlvObject tlvs, CardStatusSpec cardStatusSpec) {
        CardStatus cardStatus = CardStatusSpec.parseCardStatus(tlvs);

        PrimitiveTlv cardStatusTlv = VipaAccessoryHandlerChain.findPrimitiveTlv(TagMpiVipaCardStatus.TAG_BYTES, tlvs);
        TagMpiVipaCardStatus cardStatusData = TagMpiVipaCardStatus.wrap(cardStatusTlv);

        // Takes the second byte of the card-status value, and bit 0 of that byte sets enabled:
        // 0x03 gives enabled, 0x02 does not. A value shorter than two bytes throws
        // ArrayIndexOutOfBoundsException.
        byte statusFlags = cardStatusData.getValue()[1];
        CardData cardData = new CardData();
        cardData.setEnabled((statusFlags & 1) ==1);

        final PrimitiveTlv track1Tlv = VipaAccessoryHandlerChain.findPrimitiveTlv(TagMpiVipaTrack1.TAG_BYTES, tlvs);
        if (track1Tlv != null) {
            TagMpiVipaTrack1.wrap(track1Tlv).getValueAsString();
        }

        final PrimitiveTlv maskedTrack1Tlv = VipaAccessoryHandlerChain.findPrimitiveTlv(VipaMaskedTrack1.tag, tlvs);
        if (maskedTrack1Tlv != null) {
            VipaMaskedTrack1.fromTlv(maskedTrack1Tlv).getValueAsString();
        }

        final PrimitiveTlv track2Tlv = VipaAccessoryHandlerChain.findPrimitiveTlv(TagMpiVipaTrack2.TAG_BYTES, tlvs);
        if (track2Tlv != null) {
            TagMpiVipaTrack2.wrap(track2Tlv).getValueAsString();
        }

        final PrimitiveTlv maskedTrack2Tlv = VipaAccessoryHandlerChain.findPrimitiveTlv(VipaMaskedTrack2.tag, tlvs);
        if (maskedTrack2Tlv != null) {
            // Masked track 2 becomes the first text, which later seeds the magstripe information
            // and serves as its unencrypted track 2.
            cardData.setFirstText(VipaMaskedTrack2.fromTlv(maskedTrack2Tlv).getValueAsString());
        }

        final PrimitiveTlv track3Tlv = VipaAccessoryHandlerChain.findPrimitiveTlv(TagMpiVipaTrack3.TAG_BYTES, tlvs);
        if (track3Tlv != null) {
            TagMpiVipaTrack3.wrap(track3Tlv).getValueAsString();
        }


        final PrimitiveTlv maskedTrack3Tlv = VipaAccessoryHandlerChain.findPrimitiveTlv(VipaMaskedTrack3.tag, tlvs);
        if (maskedTrack3Tlv != null) {
            VipaMaskedTrack3.fromTlv(maskedTrack3Tlv).getValueAsString();
        }

        final PrimitiveTlv sredDataTlv = VipaAccessoryHandlerChain.findPrimitiveTlv(VipaSredData.tag, tlvs);
        if (sredDataTlv != null) {
            // SRED data becomes the second text and is attached to the magstripe information as
            // SRED data.
            cardData.setSecondText(VipaSredData.fromTlv(sredDataTlv).getValueAsString());
        }

        final PrimitiveTlv sredKeySerialNumberTlv = VipaAccessoryHandlerChain.findPrimitiveTlv(VipaSredKeySerialNumber.tag, tlvs);
        if (sredKeySerialNumberTlv != null) {
            // The SRED key serial number becomes the third text, attached as the SRED KSN.
            cardData.setThirdText(VipaSredKeySerialNumber.fromTlv(sredKeySerialNumberTlv).getValueAsString());
        }

        final AbstractCardProcessingModule.CardType cardType;
        // Order matters: present and ready gives EMV, and present but not ready gives ICC. Only
        // without a present card does the enabled bit pick magstripe; for example present false,
        // ready true, enabled true gives MAGSTRIPE. With none of these the card is not recognized.
        if (cardStatus.getPresent() && cardStatus.getReady()) {
            cardType = AbstractCardProcessingModule.CardType.EMV;
        } else if (cardStatus.getPresent() && !cardStatus.getReady()) {
            cardType = AbstractCardProcessingModule.CardType.ICC;
        } else if (cardData.getEnabled()) {
            cardType = AbstractCardProcessingModule.CardType.MAGSTRIPE;
        } else {
            return CardProcessingResult.notRecognized();
        }

        MagstripeInformation magstripeInformation = null;
        if (cardType == AbstractCardProcessingModule.CardType.MAGSTRIPE) {
            // A magstripe card needs masked track 2 or SRED data. If both are missing, track data
            // is reported missing; with only SRED data the flow continues and a null first text
            // goes to the factory.
            if(cardData.getSecondText() == null && cardData.getFirstText() == null) {
                return CardProcessingResult.trackDataMissing();

            }
            // The masked track 2 seeds the factory and is also set as the unencrypted track 2.
            // SRED data and its key serial number are attached next to it.
            magstripeInformation = magstripeInformationFactory.create(cardData.getFirstText());
            magstripeInformation.setUnencryptedTrack2(cardData.getFirstText());
            magstripeInformation.setSredData(cardData.getSecondText());
            magstripeInformation.setSredKSN(cardData.getThirdText());
            magstripeInformation.toString();

        }
        // For EMV and ICC cards the magstripe information stays null.
        return CardProcessingResult.create(cardType, magstripeInformation);
    }
}
