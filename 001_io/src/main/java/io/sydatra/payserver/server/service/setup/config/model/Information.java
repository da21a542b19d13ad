package io.sydatra.payserver.server.service.setup.config.model;

/**
 * The "information" section of the configuration file.
 */
public class Information {
    private String location;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
