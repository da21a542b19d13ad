/*
 * Holds one configured device as plain mutable state. The setters store values as given. The
 * Optional getters wrap the stored value on every read, so a null field reads as empty, meaning
 * not configured. Identifier, type and comlink come back bare and may be null.
 */
package io.sydatra.payserver.server.service.setup.config.model;

import io.sydatra.payserver.bridge.model.server.DeviceComlink;
import io.sydatra.payserver.bridge.model.server.DeviceType;

import java.util.List;
import java.util.Optional;

/**
 * A configured card reader. The optional values come back as Optional, empty when not configured.
 */
public class DeviceConfig {
    /**
     * Returned as is, unlike the optional fields.
     */
    private String identifier;
    private String name;
    private DeviceType type;
    private DeviceComlink comlink;
    private String remote;
    private String port;
    private String secondaryPort;
    /**
     * Boxed, so an unset value stays null and getKeepAlive reads empty rather than false.
     */
    private Boolean keepAlive;
    /**
     * Starts null, so getIdleScreenText is empty until setIdleScreenText is called.
     */
    private List<String> idleScreenText;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public Optional<String> getName() {
        // Only null gives an empty result. An empty string still counts as configured and comes
        // back as Optional.of("").
        return Optional.ofNullable(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public DeviceType getType() {
        return type;
    }

    public void setType(DeviceType type) {
        this.type = type;
    }

    public DeviceComlink getComlink() {
        return comlink;
    }

    public void setComlink(DeviceComlink comlink) {
        this.comlink = comlink;
    }

    public Optional<String> getRemote() {
        return Optional.ofNullable(remote);
    }

    public void setRemote(String remote) {
        this.remote = remote;
    }

    public Optional<String> getPort() {
        return Optional.ofNullable(port);
    }

    public void setPort(String port) {
        this.port = port;
    }

    public Optional<String> getSecondaryPort() {
        return Optional.ofNullable(secondaryPort);
    }

    public void setSecondaryPort(String secondaryPort) {
        this.secondaryPort = secondaryPort;
    }

    public Optional<Boolean> getKeepAlive() {
        return Optional.ofNullable(keepAlive);
    }

    public void setKeepAlive(Boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public Optional<List<String>> getIdleScreenText() {
        return Optional.ofNullable(idleScreenText);
    }

    public void setIdleScreenText(List<String> idleScreenText) {
        // Stores the list by reference. Later changes to the caller's list show through the
        // getter.
        this.idleScreenText = idleScreenText;
    }
}
