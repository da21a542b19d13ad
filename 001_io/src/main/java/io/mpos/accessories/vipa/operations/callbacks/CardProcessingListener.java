package io.mpos.accessories.vipa.operations.callbacks;

import io.mpos.accessories.vipa.commands.VipaHandler;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.transactions.DefaultTransaction;

/**
 * Card processing callbacks. Final outcomes receive the handler so it can be taken off the chain.
 * onlineAuthorization, requestPin, continueAfterIdentification and dccSelection take only the
 * transaction.
 */
public interface CardProcessingListener {
    void onAlternativeCard(VipaHandler vipaHandler, DefaultTransaction paramDefaultTransaction, AbstractCardProcessingModule.CardType paramCardType, MagstripeInformation paramMagstripeInformation);

    void onApproved(VipaHandler vipaHandler, DefaultTransaction paramDefaultTransaction);

    void onlineAuthorization(DefaultTransaction paramDefaultTransaction);

    void requestPin(DefaultTransaction paramDefaultTransaction);

    boolean continueAfterIdentification(DefaultTransaction paramDefaultTransaction);

    void onIdentified(VipaHandler vipaHandler, DefaultTransaction paramDefaultTransaction);

    boolean dccSelection(DefaultTransaction paramDefaultTransaction);

    void onDeclined(VipaHandler vipaHandler, DefaultTransaction paramDefaultTransaction);

    void onCancel(VipaHandler vipaHandler, DefaultTransaction paramDefaultTransaction, AbstractCardProcessingModule.CancelReason paramCancelReason);

    void onEmvError(VipaHandler vipaHandler, DefaultTransaction paramDefaultTransaction, AbstractCardProcessingModule.EmvErrorType paramEmvErrorType, AbstractCardProcessingModule.FallbackStatus paramFallbackStatus);

    void onFailure(VipaHandler vipaHandler, DefaultTransaction paramDefaultTransaction, MposError mposError);
}
