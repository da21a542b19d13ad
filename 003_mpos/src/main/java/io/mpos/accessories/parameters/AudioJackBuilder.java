/*
 * Fluent builder for audio-jack accessory parameters. AccessoryParameters copies its family, idle
 * text and locale and sets the connection type AUDIO_JACK.
 */
package io.mpos.accessories.parameters;

import io.mpos.accessories.AccessoryFamily;

import java.util.Locale;

public class AudioJackBuilder {
    AccessoryFamily accessoryFamily;
    String[] idleText;
    Locale locale;
    boolean keepAlive;

    /**
     * Package-private, so it is reached through AccessoryParameters.Builder.audioJack(), which
     * passes that builder's family unchanged.
     */
    AudioJackBuilder(AccessoryFamily accessoryFamily) {
        this.accessoryFamily = accessoryFamily;
    }

    private AudioJackBuilder() {
    }

    public AudioJackBuilder idleText(String[] idleText) {
        this.idleText = idleText;
        return this;
    }

    public AudioJackBuilder locale(Locale locale) {
        this.locale = locale;
        return this;
    }

    /**
     * The family is null only if AccessoryParameters.Builder got null. Fields never set, such as
     * idleText, reach the parameters as null.
     */
    public AccessoryParameters build() {
        if (accessoryFamily == null) {
            throw new IllegalArgumentException("Accessory Family cannot be null");
        }
        return new AccessoryParameters(this);
    }
}
