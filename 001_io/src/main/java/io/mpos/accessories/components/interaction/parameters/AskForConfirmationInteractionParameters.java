package io.mpos.accessories.components.interaction.parameters;

import io.mpos.accessories.components.interaction.ConfirmationKey;

import java.util.EnumSet;

/**
 * Settings for asking the consumer to confirm a text; instances only come from Builder.
 */
public class AskForConfirmationInteractionParameters {

    private String[] mText;

    private EnumSet<ConfirmationKey> mConfirmationKeys;

    private AskForConfirmationInteractionParameters(final Builder builder) {
        mText = builder.text;
        mConfirmationKeys = builder.confirmationKeys;
    }

    public String[] getText() {
        return mText;
    }

    public EnumSet<ConfirmationKey> getConfirmationKeys() {
        return mConfirmationKeys;
    }

    public static class Builder {

        String[] text;

        /**
         * Every key confirms, unless set otherwise.
         */
        EnumSet<ConfirmationKey> confirmationKeys = EnumSet.allOf(ConfirmationKey.class);

        /**
         * Create a new Builder
         *
         * @param text The lines which should be displayed.
         */
        public Builder(String[] text) {
            this.text = text;
        }

        /**
         * @return the built AskForConfirmationInteractionParameters object.
         */
        public AskForConfirmationInteractionParameters build() {
            return new AskForConfirmationInteractionParameters(this);
        }
    }
}
