/*
 * Carries everything needed to look up one localized prompt: a prompt key, an optional transaction
 * type and workflow type, a display line width, values for substitution and a locale. Instances
 * come only from the nested Builder, either directly or through the create and
 * createFromTransaction factories. The Builder starts from
 * LocalizationServer.DEFAULT_SYSTEM_DISPLAY_SIZE and AbstractProvider.sLocale unless the caller or
 * an accessory overrides them. getPrioritizedFullPrompts turns the key and types into lookup keys
 * ordered from most to least specific, and LocalizationServer tries them in that order. Equality
 * and hashing cover all six fields, including the contents of the arguments array.
 */
package io.mpos.shared.localization;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.shared.processors.sydatra.services.response.dto.serialization.TransactionTypeSerializer;
import io.mpos.shared.processors.sydatra.services.response.dto.serialization.TransactionWorkflowTypeSerializer;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.shared.transactions.DefaultTransaction;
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
     * A null or empty key gives an empty list, so the caller finds nothing. Otherwise the plain
     * key is always last. With key K, serialized transaction type T and workflow W, both types
     * give [K.T#W, K.T, K#W, K], only T gives [K.T, K], only W gives [K#W, K], and neither gives
     * [K].
     */
    public static List<String> getPrioritizedFullPrompts(final String mainPrompt, final TransactionType transactionType, final TransactionWorkflowType workflowType) {
        List<String> fullPrompts = new LinkedList<String>();

        if (mainPrompt == null || mainPrompt.isEmpty()) {
            return fullPrompts;
        }

        if (transactionType != null) {
            if (workflowType != null) {
                // The workflow-specific variant is only added under a transaction type, because it
                // needs both parts.
                fullPrompts.add(String.format("%s.%s#%s", mainPrompt, TransactionTypeSerializer.getInstance().serialize(transactionType), TransactionWorkflowTypeSerializer.getInstance().serialize(workflowType)));
            }
            fullPrompts.add(String.format("%s.%s", mainPrompt, TransactionTypeSerializer.getInstance().serialize(transactionType)));
        }

        if (workflowType != null) {
            fullPrompts.add(String.format("%s#%s", mainPrompt, TransactionWorkflowTypeSerializer.getInstance().serialize(workflowType)));
        }

        fullPrompts.add(mainPrompt);

        return fullPrompts;
    }

    /**
     * A null prompt gives a builder with a null key, and LocalizationServer returns null for
     * parameters built from it.
     */
    public static Builder create(final LocalizationPrompt prompt) {
        String promptKey = (prompt != null ? prompt.getKey() : null);
        return new Builder(promptKey);
    }

    public static Builder create(final String promptKey) {
        return new Builder(promptKey);
    }

    /**
     * The transaction and its accessory must be non-null, because both are dereferenced. The
     * accessory's display width and locale replace the Builder defaults.
     */
    public static Builder createFromTransaction(final DefaultTransaction transaction, final LocalizationPrompt prompt) {
        String promptKey = (prompt != null ? prompt.getKey() : null);
        Builder builder = new Builder(promptKey);

        builder.lineWidth = transaction.getAccessory().getDisplayModule().getLineWidth();
        builder.locale = transaction.getAccessory().getLocale();

        return builder;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LocalizationPromptParameters{");
        sb.append("mainPrompt='").append(mainPrompt).append('\'');
        sb.append(", transactionType='").append(transactionType).append('\'');
        sb.append(", workflowType='").append(workflowType).append('\'');
        sb.append(", lineWidth=").append(lineWidth);
        sb.append(", arguments=").append(Arrays.toString(arguments));
        sb.append(", locale=").append(locale);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final LocalizationPromptParameters that = (LocalizationPromptParameters) o;

        if (lineWidth != that.lineWidth) return false;
        if (mainPrompt != null ? !mainPrompt.equals(that.mainPrompt) : that.mainPrompt != null) return false;
        if (transactionType != null ? !transactionType.equals(that.transactionType) : that.transactionType != null)
            return false;
        if (workflowType != null ? !workflowType.equals(that.workflowType) : that.workflowType != null) return false;
        // Arrays.equals compares the elements, so separately built instances with equal argument
        // values are equal. hashCode uses Arrays.hashCode to stay consistent with this.
        if (!Arrays.equals(arguments, that.arguments)) return false;
        return !(locale != null ? !locale.equals(that.locale) : that.locale != null);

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

    /**
     * Returns the array held by this instance, not a copy.
     */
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

    /**
     * Every setter returns the same builder for chaining, and later calls overwrite earlier ones.
     * For example, locale() after initFromPaymentAccessory replaces the accessory's locale.
     */
    public static class Builder {
        private String mainPrompt;
        private TransactionType transactionType;
        private TransactionWorkflowType workflowType;
        private int lineWidth = LocalizationServer.DEFAULT_SYSTEM_DISPLAY_SIZE;
        private String[] arguments;
        private Locale locale = AbstractProvider.sLocale;

        private Builder() {
        }

        public Builder(final String mainPrompt) {
            this();
            this.mainPrompt = mainPrompt;
        }

        public Builder(final LocalizationPrompt prompt) {
            this();
            this.mainPrompt = (prompt != null ? prompt.getKey() : null);
        }

        public Builder locale(final Locale locale) {
            this.locale = locale;
            return this;
        }

        public Builder arguments(final String... arguments) {
            this.arguments = arguments;
            return this;
        }

        public Builder lineWidth(int lineWidth) {
            this.lineWidth = lineWidth;
            return this;
        }

        /**
         * The two types are always set together, so passing null for either clears it.
         */
        public Builder subPromptFromTransactionTypeAndWorkflowType(TransactionType transactionType, TransactionWorkflowType workflowType) {
            this.transactionType = transactionType;
            this.workflowType = workflowType;
            return this;
        }

        /**
         * The accessory and its display module must be non-null.
         */
        public Builder initFromPaymentAccessory(final PaymentAccessory accessory) {
            this.locale = accessory.getLocale();
            this.lineWidth = accessory.getDisplayModule().getLineWidth();
            return this;
        }

        /**
         * The builder can be reused after build. Each result gets the builder's current arguments
         * array reference.
         */
        public LocalizationPromptParameters build() {
            return new LocalizationPromptParameters(mainPrompt, transactionType, workflowType, lineWidth, arguments, locale);
        }
    }


}
