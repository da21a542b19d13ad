/*
 * Describes a single localization lookup: the prompt key, an optional transaction and workflow
 * type, the accessory line width, the "$" placeholder arguments and the locale. Instances are
 * built only through the nested Builder, which starts from a width of 40 and the provider-wide
 * locale, and which can take both width and locale from a payment accessory. LocalizationServer
 * reads the fields and calls getPrioritizedFullPrompts to expand the key into variants tried from
 * most to least specific. equals and hashCode compare all six fields, with the arguments compared
 * by content.
 */
package io.mpos.shared.localization;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.shared.processors.sydatra.services.response.dto.serialization.TransactionTypeSerializer;
import io.mpos.shared.processors.sydatra.services.response.dto.serialization.TransactionWorkflowTypeSerializer;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class LocalizationPromptParameters {

    private final String mainPrompt;

    private final TransactionType transactionType;

    private final TransactionWorkflowType workflowType;

    private final int lineWidth;

    /**
     * Held as passed in to Builder.arguments, without a copy, and getArguments returns the same
     * array.
     */
    private final String[] arguments;

    private final Locale locale;

    private LocalizationPromptParameters(String mainPrompt, TransactionType transactionType, TransactionWorkflowType workflowType, int lineWidth, String[] arguments, Locale locale) {
        this.mainPrompt = mainPrompt;
        this.transactionType = transactionType;
        this.workflowType = workflowType;
        this.lineWidth = lineWidth;
        this.arguments = arguments;
        this.locale = locale;
    }

    /**
     * With transaction type serialized as T and workflow as W, "PresentCard" expands to
     * "PresentCard.T#W", "PresentCard.T", "PresentCard#W", "PresentCard"; a missing type drops
     * every variant that needs it, and the plain key always comes last.
     */
    public static List<String> getPrioritizedFullPrompts(String mainPrompt, TransactionType transactionType, TransactionWorkflowType workflowType) {
        List<String> prompts = new LinkedList<>();
        // A null or empty key yields no variants, so the server finds nothing for it.
        if (mainPrompt == null || mainPrompt.isEmpty()) {
            return prompts;
        }
        if (transactionType != null) {
            if (workflowType != null) {
                prompts.add(String.format("%s.%s#%s", mainPrompt, TransactionTypeSerializer.getInstance().serialize(transactionType), TransactionWorkflowTypeSerializer.getInstance().serialize(workflowType)));
            }
            prompts.add(String.format("%s.%s", mainPrompt, TransactionTypeSerializer.getInstance().serialize(transactionType)));
        }

        if (workflowType != null) {
            prompts.add(String.format("%s#%s", mainPrompt, TransactionWorkflowTypeSerializer.getInstance().serialize(workflowType)));
        }

        prompts.add(mainPrompt);
        return prompts;
    }

    public static Builder create(LocalizationPrompt mainPrompt) {
        return new Builder(mainPrompt != null ? mainPrompt.getKey() : null);
    }

    public static Builder create(String mainPrompt) {
        return new Builder(mainPrompt);
    }

    /**
     * Only width and locale are taken from the transaction's accessory; transaction and workflow
     * type stay unset until a subPrompt… call.
     */
    public static Builder createFromTransaction(DefaultTransaction transaction, LocalizationPrompt prompt) {
        Builder builder = new Builder(prompt != null ? prompt.getKey() : null);
        builder.lineWidth = transaction.getAccessory().getDisplayModule().getLineWidth();
        builder.locale = transaction.getAccessory().getLocale();
        return builder;
    }

    @Override
    public String toString() {
        return "LocalizationPromptParameters{" +
                "mainPrompt='" + mainPrompt + '\'' +
                ", transactionType='" + transactionType + '\'' +
                ", workflowType='" + workflowType + '\'' +
                ", lineWidth=" + lineWidth +
                ", arguments=" + Arrays.toString(arguments) +
                ", locale=" + locale +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocalizationPromptParameters that = (LocalizationPromptParameters) o;

        if (lineWidth != that.lineWidth) return false;
        if (mainPrompt != null ? !mainPrompt.equals(that.mainPrompt) : that.mainPrompt != null)
            return false;
        if (transactionType != null ? !transactionType.equals(that.transactionType) : that.transactionType != null)
            return false;
        if (workflowType != null ? !workflowType.equals(that.workflowType) : that.workflowType != null)
            return false;
        // Arguments are compared by content, matching Arrays.hashCode in hashCode.
        if (!Arrays.equals(arguments, that.arguments)) return false;
        return locale != null ? locale.equals(that.locale) : that.locale == null;

    }

    @Override
    public int hashCode() {
        int result = mainPrompt != null ? mainPrompt.hashCode() : 0;
        result = 31 * result + (transactionType != null ? transactionType.hashCode() : 0);
        result = 31 * result + (workflowType != null ? workflowType.hashCode() : 0);
        result = 31 * result + lineWidth;
        result = 31 * result + Arrays.hashCode(arguments);
        result = 31 * result + (locale != null ? locale.hashCode() : 0);
        return result;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public String[] getArguments() {
        return arguments;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getMainPrompt() {
        return mainPrompt;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public TransactionWorkflowType getWorkflowType() {
        return workflowType;
    }

    public static class Builder {

        private String mainPrompt;

        private TransactionType transactionType;

        private TransactionWorkflowType workflowType;

        /**
         * Default width 40 selects the "40x2" dictionary and centers lines to 40 characters.
         */
        private int lineWidth = LocalizationServer.DEFAULT_SYSTEM_DISPLAY_SIZE;

        private String[] arguments;

        /**
         * Read from the provider when the Builder is constructed, so a later change to sLocale
         * does not reach an existing Builder; a null locale falls back to en_US in
         * LocalizationServer.
         */
        private Locale locale = AbstractProvider.sLocale;

        private Builder() {
        }

        public Builder(String mainPrompt) {
            this();
            this.mainPrompt = mainPrompt;
        }

        public Builder(LocalizationPrompt mainPrompt) {
            this();
            this.mainPrompt = mainPrompt != null ? mainPrompt.getKey() : null;
        }

        public Builder locale(Locale locale) {
            this.locale = locale;
            return this;
        }

        public Builder arguments(String... arguments) {
            this.arguments = arguments;
            return this;
        }

        public Builder lineWidth(int lineWidth) {
            this.lineWidth = lineWidth;
            return this;
        }

        /**
         * A null transaction leaves the transaction and workflow types as they were.
         */
        public Builder subPromptFromTransactionAndWorkflowType(Transaction transaction, TransactionWorkflowType workflowType) {
            if (transaction != null) {
                return subPromptFromTransactionTypeAndWorkflowType(transaction.getType(), workflowType);
            }
            return this;
        }

        /**
         * Sets both fields, so passing null clears a type set earlier.
         */
        public Builder subPromptFromTransactionTypeAndWorkflowType(TransactionType transactionType, TransactionWorkflowType workflowType) {
            this.transactionType = transactionType;
            this.workflowType = workflowType;
            return this;
        }

        /**
         * Overwrites locale and width; calling locale() or lineWidth() afterwards overrides them
         * again, so the order of calls decides which value wins.
         */
        public Builder initFromPaymentAccessory(PaymentAccessory accessory) {
            this.locale = accessory.getLocale();
            this.lineWidth = accessory.getDisplayModule().getLineWidth();
            return this;
        }

        public LocalizationPromptParameters build() {
            return new LocalizationPromptParameters(mainPrompt, transactionType, workflowType, lineWidth, arguments, locale);
        }
    }
}
