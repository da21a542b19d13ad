/*
 * Bundles what a prompt lookup needs: a main prompt key, an optional sub-prompt, display line
 * width, format arguments and locale. Values are gathered through the nested Builder, which starts
 * from the provider's static locale and a width of 40. The Builder can then be filled from a
 * transaction, a transaction type or a payment accessory before build. Two instances are equal
 * when all five values match, with arguments compared element by element.
 */
package io.mpos.shared.localization;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionType;

import java.util.Arrays;
import java.util.Locale;

public class LocalizationPromptParameters {

    private final int lineWidth;
    private final String[] arguments;
    private final Locale locale;
    private final String mainPrompt;
    private final String subPrompt;

    /**
     * The arguments array is stored as passed, so later changes to that array show up in this
     * object.
     */
    public LocalizationPromptParameters(String mainPrompt, String subPrompt, int lineWidth, String[] arguments, Locale locale) {
        this.mainPrompt = mainPrompt;
        this.subPrompt = subPrompt;
        this.lineWidth = lineWidth;
        this.arguments = arguments;
        this.locale = locale;
    }

    /**
     * A null prompt gives a null main prompt rather than an exception.
     */
    public static Builder create(LocalizationPrompt prompt){
        String promptString = (prompt != null ? prompt.getKey() : null);
        return new Builder(promptString);
    }

    public static Builder create(String prompt){
        return new Builder(prompt);
    }

    /**
     * The transaction must have an accessory with a display module, because its line width and
     * locale replace the Builder defaults here.
     */
    public static Builder createFromTransaction(DefaultTransaction transaction, LocalizationPrompt mainPrompt){
        String promptString = (mainPrompt != null ? mainPrompt.getKey() : null);
        Builder builder = new Builder(promptString);
        builder.lineWidth = transaction.getAccessory().getDisplayModule().getLineWidth();
        builder.locale = transaction.getAccessory().getLocale();
        return builder;
    }

    public static class Builder {

        private int lineWidth;
        private String[] arguments;
        private Locale locale;
        private String mainPrompt;
        private String subPrompt;

        /**
         * Defaults used by every public constructor: the locale in AbstractProvider.sLocale at the
         * time the Builder is created, and a line width of 40.
         */
        private Builder() {
            this.locale = AbstractProvider.sLocale;
            this.lineWidth = 40;
        }

        public Builder(String mainPrompt) {
            this();
            this.mainPrompt = mainPrompt;
        }

        public Builder(LocalizationPrompt mainPrompt) {
            this();
            this.mainPrompt = (mainPrompt != null ? mainPrompt.getKey() : null);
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

        public Builder subPrompt(String subPrompt) {
            this.subPrompt = subPrompt;
            return this;
        }

        public Builder subPromptFromTransaction(Transaction transaction) {
            if (transaction != null) {
                subPromptFromTransactionType(transaction.getType());
            }
            return this;
        }

        /**
         * A CHARGE or null type leaves any earlier sub-prompt untouched. Any other type sets the
         * sub-prompt to the enum's toString text, so a plain charge shows no sub-prompt.
         */
        public Builder subPromptFromTransactionType(TransactionType transactionType) {
            if (transactionType != null && transactionType != TransactionType.CHARGE) {
                this.subPrompt = transactionType.toString();
            }
            return this;
        }

        /**
         * Overwrites both locale and line width. Whichever setter runs last wins, so later calls
         * to locale or lineWidth override these values.
         */
        public Builder initFromPaymentAccessory(PaymentAccessory paymentAccessory) {
            this.locale = paymentAccessory.getLocale();
            this.lineWidth = paymentAccessory.getDisplayModule().getLineWidth();
            return this;
        }

        /**
         * Can be called more than once; each call creates a new object from the Builder's current
         * values.
         */
        public LocalizationPromptParameters build() {
            return new LocalizationPromptParameters(this.mainPrompt, this.subPrompt, this.lineWidth, this.arguments, this.locale);
        }
    }


    @Override
    public String toString() {
        return "LocalizationPromptParameters{" +
                "mainPrompt='" + mainPrompt + '\'' +
                ", subPrompt='" + subPrompt + '\'' +
                ", lineWidth=" + lineWidth +
                ", arguments=" + Arrays.toString(arguments) +
                ", locale=" + locale +
                '}';
    }

    /**
     * Arguments are compared by content through Arrays.equals, so two separately built arrays with
     * the same strings are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocalizationPromptParameters that = (LocalizationPromptParameters) o;

        if (lineWidth != that.lineWidth) return false;
        if (mainPrompt != null ? !mainPrompt.equals(that.mainPrompt) : that.mainPrompt != null) return false;
        if (subPrompt != null ? !subPrompt.equals(that.subPrompt) : that.subPrompt != null) return false;
        if (!Arrays.equals(arguments, that.arguments)) return false;
        return locale != null ? locale.equals(that.locale) : that.locale == null;

    }

    /**
     * Uses the same five values as equals, with Arrays.hashCode for the arguments, so equal
     * objects give equal hashes.
     */
    @Override
    public int hashCode() {
        int result = mainPrompt != null ? mainPrompt.hashCode() : 0;
        result = 31 * result + (subPrompt != null ? subPrompt.hashCode() : 0);
        result = 31 * result + lineWidth;
        result = 31 * result + Arrays.hashCode(arguments);
        return 31 * result + (locale != null ? locale.hashCode() : 0);
    }

    public int getLineWidth() {
        return lineWidth;
    }

    /**
     * Returns the stored array itself, not a copy; it may be null when no arguments were set.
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

    public String getSubPrompt() {
        return subPrompt;
    }



}
