package io.sydatra.payserver.bridge.model.message.response;

/**
 * Information about the server given on login, such as its configured location.
 */
public class LoginMerchantResponseInformation {
    private String location;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return "LoginMerchantResponseInformation{" +
                "location='" + location + '\'' +
                '}';
    }
}
