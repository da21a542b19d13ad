package io.mpos.accessories.components.interaction.parameters;

import io.mpos.accessories.components.interaction.InteractionPrompt;
import io.mpos.transactions.Currency;

import java.math.BigDecimal;

/**
 * Settings for asking the consumer for a number; instances only come from Builder. The prompt is
 * given either as an InteractionPrompt or as an index array, and the other stays null.
 */
public class AskForNumberInteractionParameters {

    private InteractionPrompt mInteractionPrompt;

    private Integer mIntegerDigits;

    private Integer mFractionDigits;

    private BigDecimal mDefaultNumber;

    private Currency mCurrency;

    private BigDecimal mAmount;

    private boolean mAutoConfirm;

    private boolean mShowIdleScreen;

    /**
     * The array is kept as passed in, not copied.
     */
    private int[] mPromptIndexes;

    //Private to make the class immutable and force usage of builder.
    private AskForNumberInteractionParameters() {

    }

    private AskForNumberInteractionParameters(final Builder builder) {
        mInteractionPrompt = builder.interactionPrompt;
        mIntegerDigits = builder.integerDigits;
        mFractionDigits = builder.fractionDigits;
        mDefaultNumber = builder.defaultNumber;
        mAutoConfirm = builder.autoConfirm;
        mAmount = builder.amount;
        mCurrency = builder.currency;
        mShowIdleScreen = builder.showIdleScreen;
        mPromptIndexes = builder.promptIndexes;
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
     * True only when both amount and currency are non-null. Because the builder starts currency at
     * UNKNOWN, setting an amount is enough, unless displayAmountOnTop is given a null currency.
     */
    public boolean isDisplayAmount() {
        if (mAmount != null && mCurrency != null) {
            return true;
        }
        return false;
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

    public int[] getPromptIndexes() { return mPromptIndexes; }

    public static class Builder {

        InteractionPrompt interactionPrompt;

        Integer integerDigits;

        Integer fractionDigits;

        boolean autoConfirm;

        BigDecimal defaultNumber;

        /**
         * Defaults to UNKNOWN, so getCurrency returns null only if displayAmountOnTop is given
         * null.
         */
        Currency currency = Currency.UNKNOWN;

        BigDecimal amount;

        boolean showIdleScreen;

        int[] promptIndexes;

        /**
         * Create a new Builder
         *
         * @param interactionPrompt The prompt which should be displayed.
         */
        public Builder(InteractionPrompt interactionPrompt) {
            this.interactionPrompt = interactionPrompt;
            // Both constructors turn the idle screen on; the field alone would default to false.
            this.showIdleScreen = true;
        }

        /**
         * Create a new builder
         *
         * @param promptIndexes The prompt index
         */
        public Builder(final int[] promptIndexes) {
            // Leaves interactionPrompt null.
            this.promptIndexes = promptIndexes;
            this.showIdleScreen = true;
        }

        /**
         * If the input of the accessory should be in a specific format set this parameters.
         * This can be a currency for example.
         * The set value defines the amount of integer and decimal digits
         */
        public Builder numberFormat(int integerDigits, int fractionDigits) {
            // Digits stay null when this is never called.
            this.integerDigits = integerDigits;
            this.fractionDigits = fractionDigits;
            return this;
        }

        /**
         * If set, the entered value will be returned by the accessory without any further button interaction.
         */
        public Builder autoConfirm(boolean autoConfirm) {
            this.autoConfirm = autoConfirm;
            return this;
        }

        /**
         * If a number should be prefilled set it here.
         */
        public Builder defaultNumber(BigDecimal defaultNumber) {
            this.defaultNumber = defaultNumber;
            return this;
        }

        /**
         * Displays the transaction amount and currency on top of the screen
         */
        public Builder displayAmountOnTop(BigDecimal amount, Currency currency) {
            this.amount = amount;
            this.currency = currency;
            return this;
        }

        /**
         * Whether the idle screen is shown. By default, this is set true.
         */
        public Builder showIdleScreen(boolean showIdleScreen) {
            this.showIdleScreen = showIdleScreen;
            return this;
        }

        /**
         * @return the built AskForNumberInteractionParameters object.
         */
        public AskForNumberInteractionParameters build() {
            return new AskForNumberInteractionParameters(this);
        }
    }
}
