/*
 * Formats localized prompt text for one fixed context. The constructor fixes line width, locale,
 * transaction type, workflow type and status code, and every lookup passes these to
 * LocalizationServer. buildResultMessage ties the other methods together: it flattens two prompt
 * lists into comma-joined strings, inserts each into its header prompt, merges them according to
 * which lists are non-empty, and wraps the result in the centered status-code prompt.
 */
package io.mpos.localization.prompts;

import io.mpos.accessories.AccessoryType;
import io.mpos.utils.LocalizationUtils;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.processors.sydatra.services.response.dto.serialization.TransactionStatusDetailsCodesSerializer;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;

import java.util.List;
import java.util.Locale;

class LocalizedPromptFormatter {

    /**
     * Joins list items, for example "CVV, Postal code".
     */
    final String commaSeparator = ", ";
    /**
     * Joins the lines of one prompt, and joins the merged header lines into one argument.
     */
    final String spaceSeparator = " ";
    /**
     * Becomes the only line returned when both lists are empty.
     */
    final String emptySeparator = "";
    final TransactionType transactionType;
    final TransactionWorkflowType transactionWorkflowType;
    final AccessoryType accessoryType;
    final int lineWidth;
    final Locale locale;
    /**
     * Key of the outer status prompt in buildResultMessage. CombinedMotoResultFormatter also reads
     * it directly.
     */
    final TransactionStatusDetailsCodes statusDetailsCodes;

    public LocalizedPromptFormatter(AccessoryType accessoryType, int lineWidth, Locale locale,
        TransactionType transactionType, TransactionWorkflowType transactionWorkflowType, TransactionStatusDetailsCodes statusDetailsCodes) {
        this.accessoryType = accessoryType;
        this.lineWidth = lineWidth;
        this.locale = locale;
        this.transactionType = transactionType;
        this.transactionWorkflowType = transactionWorkflowType;
        this.statusDetailsCodes = statusDetailsCodes;
    }

    /**
     * Returns the List of the given {@link LocalizationPrompt} formatted as list of message lines.
     */
    String[] formatPromptLines(List<LocalizationPrompt> prompts) {
        // One output entry per prompt, so a prompt that localizes to several lines is collapsed
        // into a single string.
        String[] array = new String[prompts.size()];
        for (int i = 0; i < prompts.size(); i++) {
            LocalizationPrompt localizationPrompt = prompts.get(i);
            String[] promptLines = getPromptLines(localizationPrompt);

            // A prompt with no localized lines stops the whole formatting with
            // IllegalArgumentException naming that prompt.
            if (promptLines == null || promptLines.length == 0) {
                throw new IllegalArgumentException(String.format("No '%s' prompt found. ", localizationPrompt));
            }
            for (int j = 0; j < promptLines.length; j++) {
                // This trims the array returned by getPromptLines in place. The trimmed lines are
                // joined with a single space, e.g. "Postal" and "code" become "Postal code".
                promptLines[j] = promptLines[j].trim();
            }


            array[i] = LocalizationUtils.joinNonNull(spaceSeparator, promptLines);
        }
        return array;
    }

    /**
     * Returns the localized lines of the given prompt.
     */
    String[] getPromptLines(LocalizationPrompt prompt, String... promptArguments) {
        // The localized lines come from LocalizationServer using this formatter's width, locale
        // and transaction sub-prompt. promptArguments fill the prompt's placeholders, and calling
        // with no arguments passes an empty array.
        return LocalizationServer.getInstance().getLocalizationArray(
                new LocalizationPromptParameters.Builder(prompt)
                        .lineWidth(lineWidth)
                        .locale(locale)
                        .subPromptFromTransactionTypeAndWorkflowType(transactionType, transactionWorkflowType)
                        .arguments(promptArguments)
                        .build());
    }

    String[] getCenteredStatusLines(TransactionStatusDetailsCodes code, String... promptArguments) {
        // The status code is serialized to a string, and that string is the prompt key. The server
        // returns the lines centered to lineWidth.
        String statusString = TransactionStatusDetailsCodesSerializer.getInstance().serialize(code);
        return LocalizationServer.getInstance().getCenteredLocalizationArray(
                new LocalizationPromptParameters.Builder(statusString)
                        .lineWidth(lineWidth)
                        .locale(locale)
                        .subPromptFromTransactionTypeAndWorkflowType(transactionType, transactionWorkflowType)
                        .arguments(promptArguments)
                        .build());
    }

    String[] mergeLines(List<LocalizationPrompt> firstList, List<LocalizationPrompt> secondList, String[] firstPrompt, String[] secondPrompt) {
        // The lists only decide which header lines are kept. With both non-empty, the two line
        // arrays are combined by joinPairs with ", ". With one non-empty, only its lines are
        // returned. With both empty, a single empty string is returned.
        if(firstList.size() > 0 && secondList.size() > 0) {
            return LocalizationUtils.joinPairs(firstPrompt, secondPrompt, commaSeparator);
        }
        else if(firstList.size() > 0) {
            return firstPrompt;
        }
        else if(secondList.size() > 0) {
            return secondPrompt;
        }
        else return new String[]{emptySeparator};
    }

    String[] buildResultMessage(List<LocalizationPrompt> firstList, List<LocalizationPrompt> secondList, LocalizationPrompt firstPrompt, LocalizationPrompt secondPrompt) {
        // An empty list gives an empty array here, and the joined string is then passed as the
        // header's argument anyway.
        String firstString = LocalizationUtils.joinNonNull(commaSeparator, formatPromptLines(firstList));
        String secondString = LocalizationUtils.joinNonNull(commaSeparator, formatPromptLines(secondList));

        // Both headers are looked up even when their list is empty. mergeLines then drops the
        // header that is not used.
        String[] firstPromptLines = getPromptLines(firstPrompt, firstString);
        String[] secondPromptLines = getPromptLines(secondPrompt, secondString);

        String[] mergeResult = mergeLines(firstList, secondList, firstPromptLines, secondPromptLines);

        // The merged lines are joined with spaces into one string, which becomes the single
        // argument of the centered status prompt.
        String mergeResultString = LocalizationUtils.joinNonNull(spaceSeparator, mergeResult);

        return getCenteredStatusLines(statusDetailsCodes, mergeResultString);
    }

}
