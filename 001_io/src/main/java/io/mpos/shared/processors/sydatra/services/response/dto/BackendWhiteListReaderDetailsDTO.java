/*
 * Holds a reader's details as the whitelist answer gives them: serial number, transaction counter,
 * terminal IDs, encryption and update status, the encryption it requires, and three requirement
 * blocks. The three blocks share one type, and each pairs a version with its files. Jackson fills
 * everything through the setters, and toString prints each field, delegating to nested objects.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

/**
 * Details of a whitelisted reader.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendWhiteListReaderDetailsDTO {
    private String serialNo;
    /**
     * Held as a string, not a number, so no arithmetic or range check happens here; callers must
     * parse it themselves.
     */
    private String transactionCounter;
    /**
     * Read from a JSON object whose keys and values both become strings. This class gives the keys
     * no meaning and keeps the map as Jackson built it.
     */
    private Map<String, String> terminalIds;
    private String encryptionStatus;
    private String updateStatus;
    /**
     * A list of strings with no check for duplicates or empty entries. An absent field leaves it
     * null, not empty, so readers must test for null.
     */
    private List<String> requiredEncryption;
    /**
     * Software, configuration and firmware requirements share one type, so any code that walks one
     * can walk the others the same way.
     */
    private BackendWhiteListReaderRequiredEntitiesDTO requiredSoftware;
    private BackendWhiteListReaderRequiredEntitiesDTO requiredConfiguration;
    private BackendWhiteListReaderRequiredEntitiesDTO requiredFirmware;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getTransactionCounter() {
        return transactionCounter;
    }

    public void setTransactionCounter(String transactionCounter) {
        this.transactionCounter = transactionCounter;
    }

    public Map<String, String> getTerminalIds() {
        return terminalIds;
    }

    public void setTerminalIds(Map<String, String> terminalIds) {
        this.terminalIds = terminalIds;
    }

    public String getEncryptionStatus() {
        return encryptionStatus;
    }

    public void setEncryptionStatus(String encryptionStatus) {
        this.encryptionStatus = encryptionStatus;
    }

    public String getUpdateStatus() {
        return updateStatus;
    }

    public void setUpdateStatus(String updateStatus) {
        this.updateStatus = updateStatus;
    }

    public List<String> getRequiredEncryption() {
        return requiredEncryption;
    }

    public void setRequiredEncryption(List<String> requiredEncryption) {
        this.requiredEncryption = requiredEncryption;
    }

    public BackendWhiteListReaderRequiredEntitiesDTO getRequiredSoftware() {
        return requiredSoftware;
    }

    public void setRequiredSoftware(BackendWhiteListReaderRequiredEntitiesDTO requiredSoftware) {
        this.requiredSoftware = requiredSoftware;
    }

    public BackendWhiteListReaderRequiredEntitiesDTO getRequiredConfiguration() {
        return requiredConfiguration;
    }

    public void setRequiredConfiguration(BackendWhiteListReaderRequiredEntitiesDTO requiredConfiguration) {
        this.requiredConfiguration = requiredConfiguration;
    }

    public BackendWhiteListReaderRequiredEntitiesDTO getRequiredFirmware() {
        return requiredFirmware;
    }

    public void setRequiredFirmware(BackendWhiteListReaderRequiredEntitiesDTO requiredFirmware) {
        this.requiredFirmware = requiredFirmware;
    }

    @Override
    public String toString() {
        return "BackendWhiteListReaderDetailsDTO{" +
                "serialNo=" + serialNo +
                ", transactionCounter=" + transactionCounter +
                ", terminalIds=" + terminalIds +
                ", encryptionStatus=" + encryptionStatus +
                ", updateStatus=" + updateStatus +
                ", requiredEncryption=" + requiredEncryption +
                ", requiredSoftware=" + requiredSoftware +
                ", requiredConfiguration=" + requiredConfiguration +
                ", requiredFirmware=" + requiredFirmware +
                '}';
    }
}
