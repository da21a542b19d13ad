package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One log line sent to the remote log endpoint: its severity, tag and text.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LogMessageDTO {
    private int severity;
    private String tag;
    private String message;

    public LogMessageDTO() {
    }

    public LogMessageDTO(int severity, String tag, String message) {
        this.severity = severity;
        this.tag = tag;
        this.message = message;
    }

    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "LogMessageDTO{" +
                "severity=" + severity +
                ", tag=" + tag +
                ", message=" + message +
                '}';
    }
}
