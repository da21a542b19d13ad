/*
 * Fluent builder for mocked accessory parameters. It collects idle text and a locale, and build
 * turns them into AccessoryParameters.
 */
package io.mpos.accessories.parameters;

import io.mpos.accessories.AccessoryFamily;

import java.util.Locale;

public class MockBuilder {
    AccessoryFamily accessoryFamily;
    String[] idleText;
    Locale locale;

    /**
     * The family argument is ignored and MOCK is always stored. AccessoryParameters also forces
     * MOCK and sets the connection type UNKNOWN.
     */
    MockBuilder(AccessoryFamily family) {
        accessoryFamily = AccessoryFamily.MOCK;
    }

    private MockBuilder() {
    }

    public MockBuilder idleText(String[] idleText) {
        this.idleText = idleText;
        return this;
    }

    public MockBuilder locale(Locale locale) {
        this.locale = locale;
        return this;
    }

    public AccessoryParameters build() {
        if (accessoryFamily == null) {
            throw new IllegalArgumentException("Accessory Family cannot be null");
        }
        return new AccessoryParameters(this);
    }
}
