/*
 * Describes a failure with three free-text strings. The no-argument constructor leaves all three
 * null for the setters to fill. The three-argument constructor takes them in the order type, info,
 * developerInfo.
 */
package io.sydatra.payserver.bridge.model.message.response;

/**
 * Why a request failed: an error type, a readable text and a hint for the developer.
 */
public class MessageError {
    private String type;
    private String info;
    private String developerInfo;

    public MessageError() {
    }

    /**
     * All three parameters are plain Strings, so arguments passed in the wrong order still compile
     * and are silently mislabelled.
     */
    public MessageError(String type, String info, String developerInfo) {
        this.type = type;
        this.info = info;
        this.developerInfo = developerInfo;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getDeveloperInfo() {
        return developerInfo;
    }

    public void setDeveloperInfo(String developerInfo) {
        this.developerInfo = developerInfo;
    }

    @Override
    public String toString() {
        // Each value is printed in quotes, so a null value prints as 'null'.
        return "MessageError{" +
                "type='" + type + '\'' +
                ", info='" + info + '\'' +
                ", developerInfo='" + developerInfo + '\'' +
                '}';
    }
}
