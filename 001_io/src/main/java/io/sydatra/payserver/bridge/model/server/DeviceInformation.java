/*
 * Gives the client's view of one device: identifier, name, DeviceType, a DeviceComlink of MOCK,
 * WIFI, BLUETOOTH or USB, and a resource path string. The fields start null and are set only
 * through setters. GetDevicesResponse and LoginMerchantResponse both carry lists of these objects.
 */
package io.sydatra.payserver.bridge.model.server;

/**
 * A configured device as the clients see it; resource is the path that addresses it.
 */
public class DeviceInformation {
    private String identifier;
    private String name;
    private DeviceType type;
    /**
     * Takes one of MOCK, WIFI, BLUETOOTH or USB; it stays null until set.
     */
    private DeviceComlink comlink;
    /**
     * Stored as given; nothing in this class checks the path's format.
     */
    private String resource;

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

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    @Override
    public String toString() {
        // Quotes the strings but not the enums, so a null resource prints as 'null' and a null
        // comlink prints as null.
        return "DeviceInformation{" +
                "identifier='" + identifier + '\'' +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", comlink=" + comlink +
                ", resource='" + resource + '\'' +
                '}';
    }
}
