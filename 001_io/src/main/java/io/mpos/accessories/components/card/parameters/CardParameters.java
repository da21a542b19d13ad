package io.mpos.accessories.components.card.parameters;

/**
 * Entry to the builders of card component parameters.
 */
public class CardParameters {

    public static class Builder {

        /**
         * @return a builder of parameters for reading a card
         */
        public ReadCardBuilder readCard() {
            return new ReadCardBuilder();
        }
    }

    public static class ReadCardBuilder {

        /**
         * @return the built ReadCardParameters object.
         */
        public ReadCardParameters build() {
            return new ReadCardParameters();
        }
    }
}
