/*
 * Carries the settings for a prompt that asks the user to enter a number: the prompts or prompt
 * indexes, the digit format, a default value, an amount shown on top, digit limits, and the
 * auto-confirm and idle-screen flags. Builder collects values through chained setters, and build()
 * copies each one into a new instance through the private constructor. After that the getters only
 * read the values. The boxed Integer and Byte fields stay null when their setter is never called,
 * so a reader can tell "not set" apart from zero.
 */
package io.mpos.accessories.components.interaction.parameters;

import io.mpos.accessories.components.interaction.InteractionPrompt;
import io.mpos.transactions.Currency;

import java.math.BigDecimal;

public class AskForNumberInteractionParameters {

    /**
     * Main prompt. It is null when the instance comes from Builder(int[]), which sets only the
     * prompt indexes.
     */
    private InteractionPrompt mInteractionPrompt;
    private InteractionPrompt mAuxiliaryInteractionPrompt;
    private Integer mIntegerDigits;
    private Integer mFractionDigits;
    private BigDecimal mDefaultNumber;
    private Currency mCurrency;
    private BigDecimal mAmount;
    /**
     * Both digit limits stay null unless maximumNumberOfDigits or minimumNumberOfDigits is called
     * on the builder.
     */
    private Byte mMaximumNumberOfDigits;
    private Byte mMinimumNumberOfDigits;
    private boolean mAutoConfirm;
    private boolean mShowIdleScreen;
    /**
     * Takes the place of the prompts and is set only through Builder(int[]). It keeps the same
     * array reference the caller passed and is not a copy.
     */
    private int[] mPromptIndexes;

    /**
     * Both constructors are private, so Builder.build() is the only way to get an instance.
     */
    private AskForNumberInteractionParameters() {
        // use builder
    }

    private AskForNumberInteractionParameters(Builder builder) {
        mInteractionPrompt = builder.interactionPrompt;
        mAuxiliaryInteractionPrompt = builder.auxiliaryInteractionPrompt;
        mIntegerDigits = builder.integerDigits;
        mFractionDigits = builder.fractionDigits;
        mDefaultNumber = builder.defaultNumber;
        mAutoConfirm = builder.autoConfirm;
        mAmount = builder.amount;
        mCurrency = builder.currency;
        mShowIdleScreen = builder.showIdleScreen;
        mPromptIndexes = builder.promptIndexes;
        mMaximumNumberOfDigits = builder.maximumNumberOfDigits;
        mMinimumNumberOfDigits = builder.minimumNumberOfDigits;
    }

    public InteractionPrompt getInteractionPrompt() {
        return mInteractionPrompt;
    }

    public InteractionPrompt getAuxiliaryInteractionPrompt() {
        return mAuxiliaryInteractionPrompt;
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
     * True only when both amount and currency are non-null. The builder defaults currency to
     * Currency.UNKNOWN, so this is false without displayAmountOnTop (amount stays null), and also
     * false after displayAmountOnTop(amount, null).
     */
    public boolean isDisplayAmount() {
        return (mAmount != null && mCurrency != null);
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

    public Byte getMaximumNumberOfDigits() {
        return mMaximumNumberOfDigits;
    }

    public Byte getMinimumNumberOfDigits() {
        return mMinimumNumberOfDigits;
    }

    public static class Builder {

        InteractionPrompt interactionPrompt;
        InteractionPrompt auxiliaryInteractionPrompt;
        Integer integerDigits;
        Integer fractionDigits;
        boolean autoConfirm;
        BigDecimal defaultNumber;
        /**
         * Defaults to UNKNOWN rather than null, so getCurrency returns UNKNOWN when
         * displayAmountOnTop is never called.
         */
        Currency currency = Currency.UNKNOWN;
        BigDecimal amount;
        boolean showIdleScreen;
        int[] promptIndexes;
        Byte maximumNumberOfDigits;
        Byte minimumNumberOfDigits;

        /**
         * Each constructor sets showIdleScreen to true, so the idle screen flag is on unless
         * showIdleScreen(false) is called. This constructor also fills the auxiliary prompt with
         * InteractionPrompt.EMPTY instead of leaving it null.
         */
        public Builder(InteractionPrompt interactionPrompt) {
            this.interactionPrompt = interactionPrompt;
            this.auxiliaryInteractionPrompt = InteractionPrompt.EMPTY;
            this.showIdleScreen = true;
        }

        public Builder(InteractionPrompt interactionPrompt, InteractionPrompt auxiliaryInteractionPrompt) {
            this.interactionPrompt = interactionPrompt;
            this.auxiliaryInteractionPrompt = auxiliaryInteractionPrompt;
            this.showIdleScreen = true;
        }

        /**
         * Leaves both prompts null, and the prompt indexes take their place.
         */
        public Builder(int[] promptIndexes) {
            this.promptIndexes = promptIndexes;
            this.showIdleScreen = true;
        }

        /**
         * Sets both parts together. For example, numberFormat(4, 2) stores integerDigits 4 and
         * fractionDigits 2, with the int arguments autoboxed into the Integer fields.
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

        public Builder maximumNumberOfDigits(Byte maximumNumberOfDigits) {
            this.maximumNumberOfDigits = maximumNumberOfDigits;
            return this;
        }

        public Builder minimumNumberOfDigits(Byte minimumNumberOfDigits) {
            this.minimumNumberOfDigits = minimumNumberOfDigits;
            return this;
        }

        /**
         * Each call makes a new instance from the builder's current values, so one builder can
         * produce several parameter sets.
         */
        public AskForNumberInteractionParameters build() {
            return new AskForNumberInteractionParameters(this);
        }

    }

}
