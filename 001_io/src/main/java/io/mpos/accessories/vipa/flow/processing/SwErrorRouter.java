/*
 * Maps a reader's error status words SW1 and SW2 to a call on the card-processing listener. Two
 * full status words are checked first. Any other word must have SW1 0x9F, and SW2 then selects a
 * failure with an error type, a cancellation with a reason, an EMV error with a fallback status,
 * or no action. Each path makes at most one listener call.
 */
package io.mpos.accessories.vipa.flow.processing;

import io.mpos.accessories.vipa.commands.VipaHandler;
import io.mpos.accessories.vipa.operations.callbacks.CardProcessingListener;
import io.mpos.errors.ErrorType;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.helper.ByteHelper;

public final class SwErrorRouter {

    public static void route(byte sw1, byte sw2, VipaHandler handler, DefaultTransaction transaction, CardProcessingListener flowController) {
        // 6D00 and 6A88 are checked before the 9F rule, so they fail as INTERNAL_INCONSISTENCY
        // instead of throwing.
        if (sw1 == (byte) 0x6D && sw2 ==  (byte) 0x00) {
            flowController.onFailure(handler, transaction, new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "Vipa message SW: " + ByteHelper.toHexString(sw1) + ByteHelper.toHexString(sw2)));
            return;
        }

        if (sw1 == (byte) 0x6A && sw2 ==  (byte) 0x88) {
            flowController.onFailure(handler, transaction, new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "Vipa message SW: " + ByteHelper.toHexString(sw1) + ByteHelper.toHexString(sw2)));
            return;
        }

        // Any other SW1 throws IllegalArgumentException, so the caller gets an exception and the
        // listener gets no call.
        if (sw1 != (byte) 0x9f) {
            throw new IllegalArgumentException("An error message should have SW1 9F but had " + ByteHelper.toHexString(sw1));
        }

        // Failure messages carry both status bytes in hex after the fixed prefix, so a reply of 9F
        // with 21 names both bytes.
        switch (sw2) {
            case 0x01:
            case 0x0F:
            case 0x10:
            case 0x11:
            case 0x21:
            case 0x22:
            case 0x24:
            case 0x26:
            case 0x27:
            case 0x2A:
            case 0x40:
            case 0x42:
            // The cast is needed because sw2 is a signed byte: the plain literal 0xff is the int
            // 255, which cannot be a case label in a byte switch.
            case (byte) 0xff:
                flowController.onFailure(handler, transaction, new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "Vipa message SW: " + ByteHelper.toHexString(sw1) + ByteHelper.toHexString(sw2)));
                return;
            case 0x0D:
            case 0x13:
            case 0x15:
            case 0x16:
            case 0x17:
            case 0x19:
            case 0x29:
            case 0x2E:
            case 0x2F:
                flowController.onFailure(handler, transaction, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Vipa message SW: " + ByteHelper.toHexString(sw1) + ByteHelper.toHexString(sw2)));
                return;
            // The currency is not configured on the terminal, reported as
            // ACCESSORY_REQUIRES_UPDATE.
            case 0x14:
                flowController.onFailure(handler, transaction, new DefaultMposError(ErrorType.ACCESSORY_REQUIRES_UPDATE, "The currency you are trying to use is not configured for this terminal, Vipa message SW: " + ByteHelper.toHexString(sw1) + ByteHelper.toHexString(sw2)));
                return;
            // These three codes are ignored: no listener call is made and the flow is left as it
            // is.
            case 0x31:
            case 0x35:
            case 0x36:
                return;
            case 0x23:
                flowController.onCancel(handler, transaction, AbstractCardProcessingModule.CancelReason.CARD_REMOVED);
                return;
            // An ICC error without fallback, while 0x28 reports an unsupported card with fallback
            // allowed.
            case 0x25:
                flowController.onEmvError(handler, transaction, AbstractCardProcessingModule.EmvErrorType.CARD_ICC_ERROR, AbstractCardProcessingModule.FallbackStatus.NOT_ALLOWED);
                return;
            case 0x28:
                flowController.onEmvError(handler, transaction, AbstractCardProcessingModule.EmvErrorType.CARD_NOT_SUPPORTED, AbstractCardProcessingModule.FallbackStatus.ALLOWED);
                return;
            // 0x2c and 0x50 are reported as transaction errors.
            case 0x2c:
            case 0x50:
                flowController.onFailure(handler, transaction, new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Vipa message SW: " + ByteHelper.toHexString(sw1) + ByteHelper.toHexString(sw2)));
                return;
            // 0x33 and 0x34 ask for a switch of card interface, both with fallback allowed.
            case 0x33:
                flowController.onEmvError(handler, transaction, AbstractCardProcessingModule.EmvErrorType.INTERFACE_SWITCH_TO_ICC_MSR_REQUIRED, AbstractCardProcessingModule.FallbackStatus.ALLOWED);
                return;
            case 0x34:
                flowController.onEmvError(handler, transaction, AbstractCardProcessingModule.EmvErrorType.INTERFACE_SWITCH_TO_ICC_REQUIRED, AbstractCardProcessingModule.FallbackStatus.ALLOWED);
                return;
            // 0x41, 0x43 and 0x45 are treated as cancellation by the user.
            case 0x41:
            case 0x43:
            case 0x45:
                flowController.onCancel(handler, transaction, AbstractCardProcessingModule.CancelReason.USER_CANCELED);
                return;
            // Any 9F status word not listed above fails as ACCESSORY_ERROR.
            default:
                flowController.onFailure(handler, transaction, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Vipa message SW: " + ByteHelper.toHexString(sw1) + ByteHelper.toHexString(sw2)));
        }
    }
}
