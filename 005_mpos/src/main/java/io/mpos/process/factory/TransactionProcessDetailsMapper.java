package io.mpos.process.factory;

import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;

/**
 * State and prompt for the state details of a transaction process. The prompt is the plain one;
 * callers choose the refund variant through the prompt parameters' sub prompt.
 */
final class TransactionProcessDetailsMapper {

    private TransactionProcessDetailsMapper() {
    }

    static TransactionProcessDetailsState stateForStateDetails(TransactionProcessDetailsStateDetails stateDetails) {
        return CardProcessController.getTransactionState(stateDetails);
    }

    static LocalizationPrompt promptForStateDetails(TransactionProcessDetailsStateDetails stateDetails) {
        return CardProcessController.getTransactionPrompt(stateDetails, false);
    }
}
