package io.mpos.accessories.components.card.parameters;

/**
 * Settings for reading a card; instances only come from {@link CardParameters.Builder}.
 */
public class ReadCardParameters {

    ReadCardParameters() {
    }
}
