/*
 * Collects idle text, locale and keep-alive for mocked parameters through chained setters. build()
 * then hands the builder to the AccessoryParameters constructor that reads these fields.
 */
package io.mpos.accessories.parameters;

import io.mpos.accessories.AccessoryFamily;

import java.util.Locale;

/**
 * Builder. Used for building an {@link AccessoryParameters} object.
 */
public class MockBuilder {
    AccessoryFamily accessoryFamily;
    String[] idleText;
    Locale locale;
    boolean keepAlive;

    private MockBuilder() {
    }

    /**
     * The family argument is ignored and MOCK is stored, so build()'s null check passes unless
     * package code clears the field.
     */
    MockBuilder(AccessoryFamily accessoryFamily) {
        this.accessoryFamily = AccessoryFamily.MOCK;
    }

    public MockBuilder idleText(String[] idleText) {
        this.idleText = idleText;
        return this;
    }

    public MockBuilder locale(Locale locale) {
        this.locale = locale;
        return this;
    }

    public MockBuilder keepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
        return this;
    }

    public AccessoryParameters build() {
        if (accessoryFamily == null) {
            throw new IllegalArgumentException("Accessory Family cannot be null");
        }

        return new AccessoryParameters(this);
    }

}
