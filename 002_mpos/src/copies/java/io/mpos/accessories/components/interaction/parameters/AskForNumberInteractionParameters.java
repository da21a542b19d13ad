/*
 * Holds the settings for a numeric-entry prompt on an accessory: the prompt or prompt indexes, the
 * digit format, a default number, auto-confirm, an optional amount shown on top, and an
 * idle-screen flag. The Builder starts from either an InteractionPrompt or an int array of prompt
 * indexes, and chained setters fill the optional fields. build() copies every builder field into
 * an object that offers getters only.
 */
package io.mpos.accessories.components.interaction.parameters;

import io.mpos.accessories.components.interaction.InteractionPrompt;
import io.mpos.transactions.Currency;

import java.math.BigDecimal;

public class AskForNumberInteractionParameters {

    private boolean mAutoConfirm;
    /**
     * These are Integer rather than int, so both stay null unless numberFormat(...) was called on
     * the builder.
     */
    private Integer mIntegerDigits;
    private Integer mFractionDigits;
    private BigDecimal mDefaultNumber;
    private InteractionPrompt mInteractionPrompt;
    private BigDecimal mAmount;
    private Currency mCurrency;
    private boolean mShowIdleScreen;
    /**
     * The builder's array reference is stored and returned as is, so changes made to the caller's
     * array show through getPromptIndexes().
     */
    private int[] mPromptIndexes;

    private AskForNumberInteractionParameters() {
        //Not constructable
    }

    private AskForNumberInteractionParameters(Builder builder) {
        this.mInteractionPrompt = builder.interactionPrompt;
        this.mIntegerDigits = builder.integerDigits;
        this.mFractionDigits = builder.fractionDigits;
        this.mDefaultNumber = builder.defaultNumber;
        this.mAutoConfirm = builder.autoConfirm;
        this.mAmount = builder.amount;
        this.mCurrency = builder.currency;
        this.mShowIdleScreen = builder.showIdleScreen;
        this.mPromptIndexes = builder.promptIndexes;
    }

    public InteractionPrompt getInteractionPrompt() {
        return mInteractionPrompt;
    }

    public boolean isAutoConfirm() {
        return mAutoConfirm;
    }

    public Integer getIntegerDigits() {
        return mIntegerDigits;
    }

    public Integer getFractionDigits() {
        return mFractionDigits;
    }

    public BigDecimal getDefaultNumber() {
        return mDefaultNumber;
    }

    /**
     * This is true only when both amount and currency are non-null. Since the builder's currency
     * defaults to Currency.UNKNOWN, the amount decides it in practice: if displayAmountOnTop was
     * never called, the amount is null and the result is false.
     */
    public boolean isDisplayAmount() {
        return mAmount != null && mCurrency != null;
    }

    public Currency getCurrency() {
        return mCurrency;
    }

    public BigDecimal getAmount() {
        return mAmount;
    }

    public boolean isShowIdleScreen() {
        return mShowIdleScreen;
    }

    public int[] getPromptIndexes() {
        return mPromptIndexes;
    }

    public static class Builder {

        InteractionPrompt interactionPrompt;
        Integer integerDigits;
        Integer fractionDigits;
        boolean autoConfirm;
        BigDecimal defaultNumber;
        BigDecimal amount;
        /**
         * The currency defaults to Currency.UNKNOWN, so getCurrency() returns UNKNOWN rather than
         * null when no amount was set.
         */
        Currency currency = Currency.UNKNOWN;
        boolean showIdleScreen;
        int[] promptIndexes;

        /**
         * Each constructor sets only one of interactionPrompt or promptIndexes and leaves the
         * other null. Both constructors set showIdleScreen to true.
         */
        public Builder(InteractionPrompt interactionPrompt) {
            this.interactionPrompt = interactionPrompt;
            this.showIdleScreen = true;
        }

        public Builder(int[] promptIndexes) {
            this.promptIndexes = promptIndexes;
            this.showIdleScreen = true;
        }

        /**
         * Both ints are autoboxed into the Integer fields; for example, numberFormat(5, 2) stores
         * 5 and 2.
         */
        public Builder numberFormat(int integerDigits, int fractionDigits) {
            this.integerDigits = integerDigits;
            this.fractionDigits = fractionDigits;
            return this;
        }

        public Builder autoConfirm(boolean autoConfirm) {
            this.autoConfirm = autoConfirm;
            return this;
        }

        public Builder defaultNumber(BigDecimal defaultNumber) {
            this.defaultNumber = defaultNumber;
            return this;
        }

        public Builder displayAmountOnTop(BigDecimal amount, Currency currency) {
            this.amount = amount;
            this.currency = currency;
            return this;
        }

        public Builder showIdleScreen(boolean showIdleScreen) {
            this.showIdleScreen = showIdleScreen;
            return this;
        }

        public AskForNumberInteractionParameters build() {
            return new AskForNumberInteractionParameters(this);
        }
    }

}
