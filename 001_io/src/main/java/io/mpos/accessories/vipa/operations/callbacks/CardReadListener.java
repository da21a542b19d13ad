package io.mpos.accessories.vipa.operations.callbacks;

import io.mpos.accessories.vipa.commands.VipaHandler;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.paymentdetails.MagstripeInformation;

/**
 * Outcome of a card read step: the card type with magstripe data, a cancellation with its reason,
 * or a failure with an error.
 */
public interface CardReadListener {
    void onCardRead(VipaHandler vipaHandler, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation);

    void onCancel(VipaHandler vipaHandler, AbstractCardProcessingModule.CancelReason reason);

    void onFailure(VipaHandler vipaHandler, MposError error);
}
