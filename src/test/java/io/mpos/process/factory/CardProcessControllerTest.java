/*
 * Calls CardProcessController's two static mappings directly with sample state details.
 * getTransactionState folds a detailed state into a coarse one, and getTransactionPrompt picks a
 * prompt from a detail plus a flag that marks a refund. The expected pairs serve as a table of the
 * mapping for the cases checked here.
 */
package io.mpos.process.factory;

import static org.junit.Assert.assertEquals;

import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;

import org.junit.Test;

/** Each transaction process update carries the state and prompt mapped from its state details. */
public class CardProcessControllerTest {

    @Test
    public void stateDetailsMapToTheirCoarseState() {
        assertEquals(TransactionProcessDetailsState.CREATED,
                CardProcessController.getTransactionState(TransactionProcessDetailsStateDetails.INITIALIZED));
        assertEquals(TransactionProcessDetailsState.WAITING_FOR_CARD_PRESENTATION,
                CardProcessController.getTransactionState(TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_CARD_PRESENTATION));
        // Waiting for the PIN counts as PROCESSING. Of the waits checked here, only the card
        // presentation wait keeps a state of its own.
        assertEquals(TransactionProcessDetailsState.PROCESSING,
                CardProcessController.getTransactionState(TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_PIN));
        assertEquals(TransactionProcessDetailsState.DECLINED,
                CardProcessController.getTransactionState(TransactionProcessDetailsStateDetails.DECLINED));
        assertEquals(TransactionProcessDetailsState.ABORTED,
                CardProcessController.getTransactionState(TransactionProcessDetailsStateDetails.ABORTED));
        assertEquals(TransactionProcessDetailsState.INCONCLUSIVE,
                CardProcessController.getTransactionState(TransactionProcessDetailsStateDetails.INCONCLUSIVE));
    }

    @Test
    public void refundsGetTheirOwnPrompts() {
        // Passing true as the second argument selects the refund wording, so APPROVED yields the
        // refund-approved prompt.
        assertEquals(LocalizationPrompt.PROVIDER_APPROVED_REFUND,
                CardProcessController.getTransactionPrompt(TransactionProcessDetailsStateDetails.APPROVED, true));
        // With false, a decline gets the general declined prompt; a declined refund is not checked
        // here.
        assertEquals(LocalizationPrompt.PROVIDER_DECLINED,
                CardProcessController.getTransactionPrompt(TransactionProcessDetailsStateDetails.DECLINED, false));
        assertEquals(LocalizationPrompt.PROCESSING_REFUND,
                CardProcessController.getTransactionPrompt(TransactionProcessDetailsStateDetails.PROCESSING, true));
        // A detail without a prompt of its own maps to NONE rather than to null.
        assertEquals(LocalizationPrompt.NONE,
                CardProcessController.getTransactionPrompt(TransactionProcessDetailsStateDetails.PROCESSING_WAITING_FOR_PIN, false));
    }
}
