/*
 * Describes the reader a payment ran on by its type, serial number and configuration strings, with
 * equals and hashCode based on the values of all three.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

/**
 * The reader a payment ran on.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendExecuteTransactionReaderDataDTO {
    private String type;
    private String serialNumber;
    private String configuration;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }

    /**
     * Checks identity first, then rejects null and any other runtime class, subclasses included,
     * before comparing each field with Objects.equals. A reader with type "X", serial number "123"
     * and a null configuration equals another with the same type, "123" and a null configuration.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BackendExecuteTransactionReaderDataDTO that = (BackendExecuteTransactionReaderDataDTO) o;
        return Objects.equals(type, that.type)
                && Objects.equals(serialNumber, that.serialNumber)
                && Objects.equals(configuration, that.configuration);
    }

    /**
     * Objects.hash combines the same fields, in the same order, that equals compares. This keeps
     * the hashCode contract when instances are used as map keys.
     */
    @Override
    public int hashCode() {
        return Objects.hash(type, serialNumber, configuration);
    }

    @Override
    public String toString() {
        return "BackendExecuteTransactionReaderDataDTO{" +
                "type=" + type +
                ", serialNumber=" + serialNumber +
                ", configuration=" + configuration +
                '}';
    }
}
