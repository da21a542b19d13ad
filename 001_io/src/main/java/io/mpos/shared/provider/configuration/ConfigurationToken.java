package io.mpos.shared.provider.configuration;

/**
 * Identifies a configuration of the offline mode issued by the backend.
 */
public class ConfigurationToken {

    private final String identifier;

    public ConfigurationToken(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
