package io.mpos.accessories.components.interaction.parameters;

import io.mpos.accessories.components.interaction.CardDataPrompt;

/**
 * Settings for asking the consumer for card data; instances only come from Builder.
 */
public class AskForCardDataParameters {

    private CardDataPrompt[] mPrompts;

    private boolean mShowIdleScreen;

    private AskForCardDataParameters(final Builder builder) {
        mPrompts = builder.prompts;
        mShowIdleScreen = builder.showIdleScreen;
    }

    public CardDataPrompt[] getPrompts() {
        return mPrompts;
    }

    public boolean isShowIdleScreen() {
        return mShowIdleScreen;
    }

    public static class Builder {

        CardDataPrompt[] prompts;

        boolean showIdleScreen;

        /**
         * Create a new Builder
         *
         * @param prompts The card data to ask for, in this order.
         */
        public Builder(CardDataPrompt[] prompts) {
            this.prompts = prompts;
        }

        /**
         * Shows the idle screen once the card data was entered.
         */
        public Builder showIdleScreen() {
            this.showIdleScreen = true;
            return this;
        }

        /**
         * @return the built AskForCardDataParameters object.
         */
        public AskForCardDataParameters build() {
            return new AskForCardDataParameters(this);
        }
    }
}
