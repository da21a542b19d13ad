/*
 * Builds the verification message from the CVV, postal-code and street-number results. It collects
 * the checks that did not pass and the checks that were not checked into two prompt lists, then
 * lets LocalizedPromptFormatter fill the NOT_PASSED and NOT_CHECKED headers and center the merged
 * text.
 */
package io.mpos.localization.prompts;

import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.transactions.TransactionVerificationResult;
import io.mpos.transactions.TransactionVerificationResults;

import java.util.LinkedList;
import java.util.List;

/**
 * Builds results message from {@link TransactionVerificationResults}.
 */
class VerificationResultsPromptBuilder {

    private final LocalizedPromptFormatter promptFormatter;

    public VerificationResultsPromptBuilder(LocalizedPromptFormatter promptFormatter) {
        this.promptFormatter = promptFormatter;
    }

    /**
     * Returns the list of the results. These results include:
     * <ul>
     * <li>Results for CVV (Card Verification Value)</li>
     * <li>Results for AVS (Address Verification Service)</li>
     * </ul>
     */
    public String[] getVerificationResultMessages(TransactionVerificationResults transactionVerificationResults) {
        // Any result equal to neither value appears in no list. For example, CVV NOT_PASSED,
        // postal code NOT_CHECKED and street with another value give a first list of CVV and a
        // second list of postal code.
        List<LocalizationPrompt> informationNotPassed = collectPromptsWithResult(transactionVerificationResults, TransactionVerificationResult.NOT_PASSED);
        List<LocalizationPrompt> informationNotChecked = collectPromptsWithResult(transactionVerificationResults, TransactionVerificationResult.NOT_CHECKED);
        return promptFormatter.buildResultMessage(informationNotPassed, informationNotChecked,
                LocalizationPrompt.VERIFICATION_RESULT_NOT_PASSED,
                LocalizationPrompt.VERIFICATION_RESULT_NOT_CHECKED);
    }

    /**
     * The order is fixed (CVV, postal code, address number), and the message lists the items in
     * this order.
     */
    private List<LocalizationPrompt> collectPromptsWithResult(TransactionVerificationResults transactionVerificationResults, TransactionVerificationResult result) {
        List<LocalizationPrompt> informationNotPassed = new LinkedList<>();

        // Compared by identity, so a null result never matches and is left out of both lists.
        if (transactionVerificationResults.getCvvResult() == result) {
            informationNotPassed.add(LocalizationPrompt.VERIFICATION_RESULT_CVV);
        }

        if (transactionVerificationResults.getAvsZipCodeResult() == result) {
            informationNotPassed.add(LocalizationPrompt.VERIFICATION_RESULT_POSTAL_CODE);
        }
        if (transactionVerificationResults.getAvsStreetResult() == result) {
            informationNotPassed.add(LocalizationPrompt.VERIFICATION_RESULT_ADDRESS_NUMBER);
        }

        return informationNotPassed;
    }
}
