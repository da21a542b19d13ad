/*
 * Turns the combined MOTO result into centered display lines. The result is mapped to a prompt,
 * the first localized line of that prompt is taken, and that text becomes the argument of the
 * status-code prompt in the shared LocalizedPromptFormatter.
 */
package io.mpos.localization.prompts;

import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.transactions.DefaultTransactionVerificationResults;
import io.mpos.transactions.TransactionVerificationResults;

class CombinedMotoResultFormatter {

    private final LocalizedPromptFormatter formatter;

    CombinedMotoResultFormatter(LocalizedPromptFormatter formatter) {
        this.formatter = formatter;
    }

    String[] getCombinedMotoMessage(TransactionVerificationResults transactionVerificationResults) {

        // The cast requires the DefaultTransactionVerificationResults implementation. Any other
        // implementation throws ClassCastException.
        DefaultTransactionVerificationResults results = (DefaultTransactionVerificationResults)transactionVerificationResults;
        LocalizationPrompt prompt = new CombinedMotoResultMapper().map(results.getCombinedMotoResult());
        String resultMessage = formatter.getPromptLines(prompt)[0];

        return formatter.getCenteredStatusLines(formatter.statusDetailsCodes, resultMessage);

    }
}
