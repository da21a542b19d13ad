/*
 * Pairs optional server information with the list of usable devices. Both fields start null, and
 * the setters store the given references unchanged.
 */
package io.sydatra.payserver.bridge.model.message.response;

import io.sydatra.payserver.bridge.model.server.DeviceInformation;

import java.util.List;

/**
 * Answer to a successful login: the devices now usable and, if configured, server information.
 */
public class LoginMerchantResponse {
    /**
     * Stays null when no server information is given; toString then prints information=null.
     */
    private LoginMerchantResponseInformation information;
    /**
     * Uses the same DeviceInformation shape that GetDevicesResponse lists.
     */
    private List<DeviceInformation> devices;

    public LoginMerchantResponseInformation getInformation() {
        return information;
    }

    public void setInformation(LoginMerchantResponseInformation information) {
        this.information = information;
    }

    public List<DeviceInformation> getDevices() {
        return devices;
    }

    public void setDevices(List<DeviceInformation> devices) {
        this.devices = devices;
    }

    @Override
    public String toString() {
        return "LoginMerchantResponse{" +
                "information=" + information +
                ", devices=" + devices +
                '}';
    }
}
