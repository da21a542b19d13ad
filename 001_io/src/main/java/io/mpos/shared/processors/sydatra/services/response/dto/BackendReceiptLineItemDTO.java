/*
 * Represents one receipt line as three strings, a key, a label and a value, which Jackson reads
 * through the setters. Under NON_NULL, any unset part is left out of the JSON.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One line of a backend receipt.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendReceiptLineItemDTO {
    private String key;
    private String label;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Shows the key next to the label and value, so a logged line can be traced back to its key.
     */
    @Override
    public String toString() {
        return "BackendReceiptLineItemDTO{" +
                "key=" + key +
                ", label=" + label +
                ", value=" + value +
                '}';
    }
}
