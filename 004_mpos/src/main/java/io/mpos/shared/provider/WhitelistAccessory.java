/*
 * Holds one accessory entry from the white-list. Identity fields are set once in the constructor;
 * versions, requirement lists, update and encryption status and terminal IDs per payment scheme
 * are filled in afterwards. Requirement lists start as null and are created on the first add call,
 * while the required-encryption set is kept non-null. Equality and hashing cover the identity,
 * version, counter and requirement fields. They leave out both statuses, the terminal-ID map and
 * the required encryption, so two entries that differ only in those compare equal.
 */
package io.mpos.shared.provider;

import io.mpos.accessories.AccessoryType;
import io.mpos.paymentdetails.PaymentDetailsScheme;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a payment accessory described in the white-list file.
 */
public class WhitelistAccessory {

    /**
     * Represents the accessory status.
     */
    public enum UpdateStatus {
        /**
         * Status unknown
         */
        UNKNOWN,
        /**
         * Needs further check on the device
         */
        DEVICE_PERFORMS_CHECK,
        OK,
        INVALID
    }

    /**
     * Represents the encryption status.
     */
    public enum EncryptionStatus {
        /**
         * Status unknown
         */
        UNKNOWN,
        OK,
        INVALID
    }

    /**
     * Values collected in the accessory's required-encryption set.
     */
    public enum RequiredEncryption {
        SRED,
        PIN,
        GENERIC,
        UNKNOWN
    }

    private String mIdentifier;
    private String mStatus;
    private AccessoryType mType;
    private String mSerialNumber;
    private String mTerminalIdentifier;
    private String mConfigurationVersion;
    private String mSoftwareVersion;
    private String mFirmwareVersion;
    /**
     * Null when the constructor got no counter string; otherwise the parsed value or whatever the
     * setter stored.
     */
    private Integer mTransactionCounter;
    /**
     * The three requirement lists stay null until the matching add method or setter runs, so
     * readers must handle null as well as empty.
     */
    private List<WhitelistAccessoryRequirement> mRequiredSoftware;
    private List<WhitelistAccessoryRequirement> mRequiredConfiguration;
    private List<WhitelistAccessoryRequirement> mRequiredFirmware;
    private EncryptionStatus mEncryptionStatus;
    private UpdateStatus mUpdateStatus;
    /**
     * Terminal ID for each payment scheme; stays null until setTerminalIds is called.
     */
    private HashMap<PaymentDetailsScheme, String> mTerminalIds;
    /**
     * Starts as an empty set, and the setter turns null into an empty set, so
     * getRequiredEncryption never returns null.
     */
    private EnumSet<RequiredEncryption> mRequiredEncryption = EnumSet.noneOf(RequiredEncryption.class);

    /**
     * Only the counter is converted. "42" becomes 42 and null leaves the counter null. A
     * non-numeric string makes Integer.valueOf throw NumberFormatException, so no object is built.
     */
    public WhitelistAccessory(String serialNumber, String status, String identifier, AccessoryType type, String terminalIdentifier, String transactionCounter) {
        this.mIdentifier = identifier;
        this.mStatus = status;
        this.mType = type;
        this.mSerialNumber = serialNumber;
        this.mTerminalIdentifier = terminalIdentifier;
        if (transactionCounter != null) {
            this.mTransactionCounter = Integer.valueOf(transactionCounter);
        }
    }

    /**
     * Creates the list on first use and then appends, keeping call order and duplicates; the
     * configuration and firmware add methods follow the same pattern.
     */
    public void addSoftwareRequirement(WhitelistAccessoryRequirement whitelistAccessoryRequirement) {
        if (this.mRequiredSoftware == null) {
            this.mRequiredSoftware = new ArrayList<>();
        }

        this.mRequiredSoftware.add(whitelistAccessoryRequirement);
    }

    public void addConfigRequirement(WhitelistAccessoryRequirement whitelistAccessoryRequirement) {
        if (this.mRequiredConfiguration == null) {
            this.mRequiredConfiguration = new ArrayList<>();
        }

        this.mRequiredConfiguration.add(whitelistAccessoryRequirement);
    }

    public void addFirmwareRequirement(WhitelistAccessoryRequirement whitelistAccessoryRequirement) {
        if (this.mRequiredFirmware == null) {
            this.mRequiredFirmware = new ArrayList<>();
        }

        this.mRequiredFirmware.add(whitelistAccessoryRequirement);
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getStatus() {
        return mStatus;
    }

    public AccessoryType getType() {
        return mType;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public String getTerminalIdentifier() {
        return mTerminalIdentifier;
    }

    public String getConfigurationVersion() {
        return mConfigurationVersion;
    }

    public String getSoftwareVersion() {
        return mSoftwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.mSoftwareVersion = softwareVersion;
    }

    public void setConfigurationVersion(String configurationVersion) {
        this.mConfigurationVersion = configurationVersion;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's changes show up in this object and
     * in equals and hashCode.
     */
    public List<WhitelistAccessoryRequirement> getRequiredSoftware() {
        return mRequiredSoftware;
    }

    /**
     * Stores the caller's list reference, so later add calls append to that same list; passing
     * null returns the field to its lazy, unset state.
     */
    public void setRequiredSoftware(List<WhitelistAccessoryRequirement> requiredSoftware) {
        this.mRequiredSoftware = requiredSoftware;
    }

    public void setRequiredFirmware(List<WhitelistAccessoryRequirement> requiredFirmware) {
        this.mRequiredFirmware = requiredFirmware;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.mFirmwareVersion = firmwareVersion;
    }

    public List<WhitelistAccessoryRequirement> getRequiredConfiguration() {
        return mRequiredConfiguration;
    }

    public List<WhitelistAccessoryRequirement> getRequiredFirmware() {
        return mRequiredFirmware;
    }

    public void setRequiredConfiguration(List<WhitelistAccessoryRequirement> requiredConfiguration) {
        this.mRequiredConfiguration = requiredConfiguration;
    }

    public Integer getTransactionCounter() {
        return mTransactionCounter;
    }

    public void setTransactionCounter(Integer transactionCounter) {
        this.mTransactionCounter = transactionCounter;
    }

    public EncryptionStatus getEncryptionStatus() {
        return mEncryptionStatus;
    }

    public void setEncryptionStatus(EncryptionStatus encryptionStatus) {
        this.mEncryptionStatus = encryptionStatus;
    }

    public UpdateStatus getUpdateStatus() {
        return mUpdateStatus;
    }

    public void setUpdateStatus(UpdateStatus updateStatus) {
        this.mUpdateStatus = updateStatus;
    }

    public void setTerminalIds(HashMap<PaymentDetailsScheme, String> terminalIds) {
        mTerminalIds = terminalIds;
    }

    public Map<PaymentDetailsScheme, String> getTerminalIds() {
        return mTerminalIds;
    }

    /**
     * Returns null when no map has been set, when the scheme is absent, and when the scheme maps
     * to null; callers cannot tell these cases apart.
     */
    public String getTerminalId(PaymentDetailsScheme paymentDetailsScheme) {
        String terminalId = null;
        if (mTerminalIds != null) {
            if (mTerminalIds.containsKey(paymentDetailsScheme)) {
                terminalId = mTerminalIds.get(paymentDetailsScheme);
            }
        }
        return terminalId;
    }

    public EnumSet<RequiredEncryption> getRequiredEncryption() {
        return mRequiredEncryption;
    }

    /**
     * A null argument becomes an empty set to keep the non-null rule; a non-null set is stored by
     * reference, not copied.
     */
    public void setRequiredEncryption(EnumSet<RequiredEncryption> requiredEncryption) {
        if (requiredEncryption == null) {
            mRequiredEncryption = EnumSet.noneOf(RequiredEncryption.class);
        } else {
            mRequiredEncryption = requiredEncryption;
        }
    }

    /**
     * Uses instanceof, so an instance of a subclass can compare equal. Each field check treats two
     * nulls as equal and null against non-null as unequal. A requirement list never added to
     * (null) is therefore unequal to an empty list set through a setter.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WhitelistAccessory)) return false;

        WhitelistAccessory that = (WhitelistAccessory) o;

        if (mConfigurationVersion != null ? !mConfigurationVersion.equals(that.mConfigurationVersion) : that.mConfigurationVersion != null)
            return false;
        if (mFirmwareVersion != null ? !mFirmwareVersion.equals(that.mFirmwareVersion) : that.mFirmwareVersion != null)
            return false;
        if (mIdentifier != null ? !mIdentifier.equals(that.mIdentifier) : that.mIdentifier != null)
            return false;
        if (mRequiredConfiguration != null ? !mRequiredConfiguration.equals(that.mRequiredConfiguration) : that.mRequiredConfiguration != null)
            return false;
        if (mRequiredFirmware != null ? !mRequiredFirmware.equals(that.mRequiredFirmware) : that.mRequiredFirmware != null)
            return false;
        if (mRequiredSoftware != null ? !mRequiredSoftware.equals(that.mRequiredSoftware) : that.mRequiredSoftware != null)
            return false;
        if (mSerialNumber != null ? !mSerialNumber.equals(that.mSerialNumber) : that.mSerialNumber != null)
            return false;
        if (mSoftwareVersion != null ? !mSoftwareVersion.equals(that.mSoftwareVersion) : that.mSoftwareVersion != null)
            return false;
        if (mStatus != null ? !mStatus.equals(that.mStatus) : that.mStatus != null) return false;
        if (mTerminalIdentifier != null ? !mTerminalIdentifier.equals(that.mTerminalIdentifier) : that.mTerminalIdentifier != null)
            return false;
        if (mTransactionCounter != null ? !mTransactionCounter.equals(that.mTransactionCounter) : that.mTransactionCounter != null)
            return false;
        if (mType != that.mType) return false;

        return true;
    }

    /**
     * Folds the same twelve fields as equals in a fixed order, using result = 31 * result + hash
     * with 0 for null, so equal objects get equal hashes. Example: if only mStatus is set, with
     * hash h, the result is h times 31 to the tenth power, wrapping on int overflow. Setters
     * change these fields, so an instance's hash changes after mutation, which matters while it
     * sits in a hashed collection.
     */
    @Override
    public int hashCode() {
        int result = mIdentifier != null ? mIdentifier.hashCode() : 0;
        result = 31 * result + (mStatus != null ? mStatus.hashCode() : 0);
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        result = 31 * result + (mSerialNumber != null ? mSerialNumber.hashCode() : 0);
        result = 31 * result + (mTerminalIdentifier != null ? mTerminalIdentifier.hashCode() : 0);
        result = 31 * result + (mConfigurationVersion != null ? mConfigurationVersion.hashCode() : 0);
        result = 31 * result + (mSoftwareVersion != null ? mSoftwareVersion.hashCode() : 0);
        result = 31 * result + (mFirmwareVersion != null ? mFirmwareVersion.hashCode() : 0);
        result = 31 * result + (mTransactionCounter != null ? mTransactionCounter.hashCode() : 0);
        result = 31 * result + (mRequiredSoftware != null ? mRequiredSoftware.hashCode() : 0);
        result = 31 * result + (mRequiredConfiguration != null ? mRequiredConfiguration.hashCode() : 0);
        result = 31 * result + (mRequiredFirmware != null ? mRequiredFirmware.hashCode() : 0);
        return result;
    }
}
