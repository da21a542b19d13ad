/*
 * Fluent builder for TCP accessory parameters. The host and port come from
 * AccessoryParameters.Builder.tcp(remote, port), and build creates AccessoryParameters with the
 * connection type TCP.
 */
package io.mpos.accessories.parameters;

import io.mpos.accessories.AccessoryFamily;

import java.util.Locale;

public class TcpBuilder {
    AccessoryFamily accessoryFamily;
    String remote;
    int port;
    String[] idleText;
    Locale locale;
    boolean keepAlive;

    /**
     * Host and port are stored without checks, so a zero, negative or out-of-range port is
     * accepted as is.
     */
    TcpBuilder(AccessoryFamily accessoryFamily, String remote, int port) {
        this.accessoryFamily = accessoryFamily;
        this.remote = remote;
        this.port = port;
    }

    private TcpBuilder() {

    }

    public TcpBuilder idleText(String[] idleText) {
        this.idleText = idleText;
        return this;
    }

    public TcpBuilder locale(Locale locale) {
        this.locale = locale;
        return this;
    }

    public TcpBuilder keepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
        return this;
    }

    /**
     * Only a null family is rejected. Host and port are copied into AccessoryParameters unchecked.
     */
    public AccessoryParameters build() {
        if (accessoryFamily == null) {
            throw new IllegalArgumentException("Accessory Family cannot be null");
        }
        return new AccessoryParameters(this);
    }
}
