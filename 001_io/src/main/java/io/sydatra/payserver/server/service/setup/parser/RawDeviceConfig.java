/*
 * Mutable bean with one field per device key. Each getter returns the stored value as is, null
 * when the key was absent, with no Optional wrapping, unlike DeviceConfig. A loader fills it
 * through the setters.
 */
package io.sydatra.payserver.server.service.setup.parser;

import io.sydatra.payserver.bridge.model.server.DeviceComlink;
import io.sydatra.payserver.bridge.model.server.DeviceType;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the "devices" list of the configuration file, as read. idleText starts empty.
 */
public class RawDeviceConfig {
    private String identifier;
    private String name;
    private DeviceType type;
    private DeviceComlink comlink;
    private String remote;
    private String port;
    private String secondaryPort;
    /**
     * Boxed, so an omitted key leaves null rather than false.
     */
    private Boolean keepAlive;
    /**
     * getIdleText stays non-null unless setIdleText(null) is called. The list is shared, not
     * copied.
     */
    private List<String> idleText = new ArrayList<>();

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getName() {
        return name;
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

    public String getRemote() {
        return remote;
    }

    public void setRemote(String remote) {
        this.remote = remote;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getSecondaryPort() {
        return secondaryPort;
    }

    public void setSecondaryPort(String secondaryPort) {
        this.secondaryPort = secondaryPort;
    }

    public Boolean getKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(Boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public List<String> getIdleText() {
        return idleText;
    }

    public void setIdleText(List<String> idleText) {
        this.idleText = idleText;
    }

    @Override
    public String toString() {
        // Lists only identifier, name, type, comlink, remote and port; secondaryPort, keepAlive
        // and idleText are not printed. A null string prints inside its quotes, so an unset name
        // gives name='null'.
        return "RawDeviceConfig{" +
                "identifier='" + identifier + '\'' +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", comlink=" + comlink +
                ", remote='" + remote + '\'' +
                ", port='" + port + '\'' +
                '}';
    }
}
