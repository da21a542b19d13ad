package io.mpos.accessories.vipa.operations.callbacks;

import io.mpos.accessories.vipa.commands.VipaHandler;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.transactions.DefaultTransaction;

/**
 * Outcomes and questions a card-processing handler reports while running a transaction. Methods
 * taking a VipaHandler name the handler that produced the outcome, while the others carry only the
 * transaction.
 */
public interface CardProcessingListener {
    void onAlternativeCard(VipaHandler vipaHandler, DefaultTransaction transaction, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation);

    void onApproved(VipaHandler vipaHandler, DefaultTransaction transaction);

    /**
     * Has no handler argument, so implementations cannot remove the reporting step here.
     */
    void onlineAuthorization(DefaultTransaction transaction);

    void requestPin(DefaultTransaction transaction);

    /**
     * The return value goes back to the handler as the answer to its question.
     */
    boolean continueAfterIdentification(DefaultTransaction transaction);

    void onIdentified(VipaHandler vipaHandler, DefaultTransaction transaction);

    boolean dccSelection(DefaultTransaction transaction);

    void onDeclined(VipaHandler vipaHandler, DefaultTransaction transaction);

    void onCancel(VipaHandler vipaHandler, DefaultTransaction transaction, AbstractCardProcessingModule.CancelReason cancelReason);

    void onEmvError(VipaHandler vipaHandler, DefaultTransaction transaction, AbstractCardProcessingModule.EmvErrorType emvErrorType, AbstractCardProcessingModule.FallbackStatus fallbackStatus);

    void onFailure(VipaHandler vipaHandler, DefaultTransaction transaction, MposError mposError);
}
