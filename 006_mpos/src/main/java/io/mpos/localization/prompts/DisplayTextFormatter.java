package io.mpos.localization.prompts;

import io.mpos.accessories.AccessoryType;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;
import io.mpos.transactions.TransactionVerificationResults;

import java.util.Locale;

/**
 * Formats a transaction's verification results for the accessory display, for one transaction:
 * the HTML display lists each check that did not pass or was not checked, the text display shows
 * the combined result. Both end with the transaction's status.
 */
public class DisplayTextFormatter {

    private final LocalizedPromptFormatter formatter;

    public DisplayTextFormatter(AccessoryType accessoryType, int lineWidth, Locale locale, TransactionType transactionType,
                                TransactionWorkflowType transactionWorkflowType, TransactionStatusDetailsCodes statusDetailsCodes) {
        this.formatter = new LocalizedPromptFormatter(accessoryType, lineWidth, locale, transactionType, transactionWorkflowType, statusDetailsCodes);
    }

    public String[] formatHtmlLines(TransactionVerificationResults verificationResults) {
        return new VerificationResultsPromptBuilder(formatter).getVerificationResultMessages(verificationResults);
    }

    public String[] formatTextLines(TransactionVerificationResults verificationResults) {
        return new CombinedMotoResultFormatter(formatter).getCombinedMotoMessage(verificationResults);
    }
}
