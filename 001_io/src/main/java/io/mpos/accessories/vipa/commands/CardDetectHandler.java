/*
 * Waits for a card to be presented and reports it to a CardReadListener. start sends an
 * ActiveInterfaceCommand built from the allowed cancel reasons. After that, card status responses
 * are parsed into a CardProcessingResult, and PIN pad responses are checked for the cancel key.
 * Device errors are reported as ACCESSORY_ERROR failures that carry both status word bytes.
 */
package io.mpos.accessories.vipa.commands;

import io.mpos.accessories.vipa.VipaCommandSender;
import io.mpos.accessories.vipa.commands2.ActiveInterfaceCommand;
import io.mpos.accessories.vipa.flow.processing.CardDataParser;
import io.mpos.accessories.vipa.flow.processing.CardProcessingResult;
import io.mpos.accessories.vipa.operations.callbacks.CardReadListener;
import io.mpos.accessories.vipa.responses.CardStatusSpec;
import io.mpos.accessories.vipa.responses.PinEntrySpec;
import io.mpos.accessories.vipa.responses.PinKey;
import io.mpos.accessories.vipa.responses.TlvSpec;
import io.mpos.accessories.vipa.responses.VipaResponse;
import io.mpos.errors.ErrorType;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.specs.helper.ByteHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;

public final class CardDetectHandler implements VipaHandler {
    private VipaCommandSender sender;
    private CardDataParser parser;
    private EnumSet cancelReasons;
    private CardReadListener callback;

    public CardDetectHandler(VipaCommandSender sender, CardDataParser parser, EnumSet cancelReasons, CardReadListener callback) {
        this.sender = sender;
        this.parser = parser;
        this.cancelReasons = cancelReasons;
        this.callback = callback;
    }

    @Override
    public final Collection getInitialMessages() {
        // The two specs this handler reacts to; onMessage tells them apart by their class.
        return Arrays.asList(new TlvSpec[]{
                new CardStatusSpec(),
                new PinEntrySpec()});
    }

    @Override
    public final void start() {
        sender.send(new ActiveInterfaceCommand(this.cancelReasons));
    }

    @Override
    public final void onMessage(VipaResponse vipaResponse, TlvSpec responseTlvSpec) {
        if (responseTlvSpec instanceof CardStatusSpec) {
            final CardStatusSpec cardStatusSpec = (CardStatusSpec) responseTlvSpec;
            final CardProcessingResult cardProcessingResult = parser.parseCardData(vipaResponse.getTlv(), cardStatusSpec);

            // An incomplete swipe is dropped without a callback, so the handler keeps waiting for
            // another read instead of failing.
            if (!cardProcessingResult.isMissingTrackData()) {
                // A complete result whose card type is not set also produces no callback.
                if (cardProcessingResult.isCardTyped()) {
                    callback.onCardRead(CardDetectHandler.this, cardProcessingResult.getCardType(), cardProcessingResult.getMagstripeInformation());
                }
            } else {
                Log.i("VipaDetectCardHandler", "received incomplete swipe, ignoring it");
            }
        } else if (responseTlvSpec instanceof PinEntrySpec) {
            PinKey pinKey = PinEntrySpec.parsePinKey(vipaResponse.getTlv());

            // Keys other than CANCEL are ignored. A cancel is reported as a user cancel regardless
            // of the configured cancel reasons.
            if (pinKey == PinKey.CANCEL) {
                callback.onCancel(CardDetectHandler.this, AbstractCardProcessingModule.CancelReason.USER_CANCELED);
            }
        }
    }

    @Override
    public final void onError(VipaResponse responseWrapper) {
        // SW1 and SW2 are written as hex strings back to back, so the message shows the full
        // two-byte status.
        callback.onFailure(CardDetectHandler.this, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Vipa message SW: " + ByteHelper.toHexString(responseWrapper.getSw1()) + ByteHelper.toHexString(responseWrapper.getSw2())));
    }
}
