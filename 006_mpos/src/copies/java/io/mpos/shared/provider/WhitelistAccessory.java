/*
 * Holds one whitelist entry for an accessory. The constructor sets its identity fields, and later
 * setters and add methods fill in versions, requirement lists, encryption and update status, and
 * terminal ids keyed by payment scheme. equals and hashCode use the identity fields, the three
 * version strings, the counter and the three requirement lists. They ignore encryption status,
 * update status, terminal ids and required encryption, even though toString prints them all.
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
 * A whitelist entry for an accessory, including software, configuration and firmware versions and requirements.
 */
public class WhitelistAccessory {

	/**
	 * These enums are only stored here. The class never assigns a status value itself, so
	 * mEncryptionStatus and mUpdateStatus stay null until their setters run.
	 */
	public enum EncryptionStatus {
		UNKNOWN, OK, INVALID
	}

	public enum UpdateStatus {
		UNKNOWN, DEVICE_PERFORMS_CHECK, OK, INVALID
	}

	public enum RequiredEncryption {
		SRED, PIN, GENERIC, UNKNOWN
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
	 * Stays null when the constructor receives a null count, and equals and hashCode treat that
	 * null as a value of its own.
	 */
	private Integer mTransactionCounter;
	/**
	 * The three requirement lists are null until the first add call or a setter, so their getters
	 * can return null.
	 */
	private List<WhitelistAccessoryRequirement> mRequiredSoftware;
	private List<WhitelistAccessoryRequirement> mRequiredConfiguration;
	private List<WhitelistAccessoryRequirement> mRequiredFirmware;
	private EncryptionStatus mEncryptionStatus;
	private UpdateStatus mUpdateStatus;
	private HashMap<PaymentDetailsScheme, String> mTerminalIds;

	/**
	 * Starts as an empty set, and the setter swaps null for a new empty set, so
	 * getRequiredEncryption never returns null.
	 */
	private EnumSet<RequiredEncryption> mRequiredEncryption = EnumSet.noneOf(RequiredEncryption.class);
	
	/**
	 * The count arrives as text and is parsed with Integer.valueOf. For example, "42" becomes 42,
	 * null leaves the counter null, and a non-numeric value such as "4x" throws
	 * NumberFormatException out of the constructor.
	 */
	public WhitelistAccessory(String serialNumber, String status, String id, AccessoryType type, String terminalIdentifier, String transactionCount) {
		mIdentifier = id;
		mStatus = status;
		mType = type;
		mSerialNumber = serialNumber;
		mTerminalIdentifier = terminalIdentifier;
		if (transactionCount != null) {
			mTransactionCounter = Integer.valueOf(transactionCount);
		}
	}
	
	/**
	 * Creates the list on first use and then appends. Duplicates are kept, and after
	 * setRequiredSoftware the next add goes into the caller's list rather than a fresh one.
	 */
	public void addSoftwareRequirement(WhitelistAccessoryRequirement requirement) {
		if (mRequiredSoftware == null) {
			mRequiredSoftware = new ArrayList<>();
		}
		
		mRequiredSoftware.add(requirement);
	}
	
	/**
	 * Same lazy creation and append rule as addSoftwareRequirement, applied to the configuration
	 * list.
	 */
	public void addConfigRequirement(WhitelistAccessoryRequirement requirement) {
		if (mRequiredConfiguration == null) {
			mRequiredConfiguration = new ArrayList<>();
		}
		
		mRequiredConfiguration.add(requirement);
	}
	
	/**
	 * Same lazy creation and append rule, applied to the firmware list.
	 */
	public void addFirmwareRequirement(WhitelistAccessoryRequirement requirement) {
		if (mRequiredFirmware == null) {
			mRequiredFirmware = new ArrayList<>();
		}
		
		mRequiredFirmware.add(requirement);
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
	
	/**
	 * This is the accessory's serial number.
	 */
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
	
	public List<WhitelistAccessoryRequirement> getRequiredSoftware() {
		return mRequiredSoftware;
	}
	
	public void setRequiredSoftware(List<WhitelistAccessoryRequirement> requiredSoftware) {
		this.mRequiredSoftware = requiredSoftware;
	}

	/**
	 * Replaces the whole list, including with null, so any requirements added earlier are dropped.
	 */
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

	/**
	 * Stores the caller's map as given; getTerminalIds hands back that same reference.
	 */
	public void setTerminalIds(HashMap<PaymentDetailsScheme, String> terminalIds) {
		this.mTerminalIds = terminalIds;
	}

	public Map<PaymentDetailsScheme, String> getTerminalIds() {
		return mTerminalIds;
	}
	
	/**
	 * Returns null when no map has been set or when the scheme has no entry, so callers must
	 * handle null for unknown schemes.
	 */
	public String getTerminalId(PaymentDetailsScheme cardSchemeType) {
		if (mTerminalIds != null && mTerminalIds.containsKey(cardSchemeType)) {
			return mTerminalIds.get(cardSchemeType);
		}
		return null;
	}
	
	public EnumSet<RequiredEncryption> getRequiredEncryption() {
		return mRequiredEncryption;
	}

	/**
	 * Normalizes null to an empty set to keep the getter's non-null guarantee.
	 */
	public void setRequiredEncryption(EnumSet<RequiredEncryption> requiredEncryption) {
		if (requiredEncryption == null) {
			this.mRequiredEncryption = EnumSet.noneOf(RequiredEncryption.class);
		} else {
			this.mRequiredEncryption = requiredEncryption;
		}
	}

	/**
	 * Compares fields pairwise, and two nulls count as equal. Requirement lists match only when
	 * their elements are equal in the same order.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof WhitelistAccessory))
			return false;

		WhitelistAccessory that = (WhitelistAccessory) o;

		if (mConfigurationVersion != null ? !mConfigurationVersion.equals(that.mConfigurationVersion)
				: that.mConfigurationVersion != null)
			return false;
		if (mFirmwareVersion != null ? !mFirmwareVersion.equals(that.mFirmwareVersion)
				: that.mFirmwareVersion != null)
			return false;
		if (mIdentifier != null ? !mIdentifier.equals(that.mIdentifier) : that.mIdentifier != null)
			return false;
		if (mRequiredConfiguration != null ? !mRequiredConfiguration.equals(that.mRequiredConfiguration)
				: that.mRequiredConfiguration != null)
			return false;
		if (mRequiredFirmware != null ? !mRequiredFirmware.equals(that.mRequiredFirmware)
				: that.mRequiredFirmware != null)
			return false;
		if (mRequiredSoftware != null ? !mRequiredSoftware.equals(that.mRequiredSoftware)
				: that.mRequiredSoftware != null)
			return false;
		if (mSerialNumber != null ? !mSerialNumber.equals(that.mSerialNumber) : that.mSerialNumber != null)
			return false;
		if (mSoftwareVersion != null ? !mSoftwareVersion.equals(that.mSoftwareVersion)
				: that.mSoftwareVersion != null)
			return false;
		if (mStatus != null ? !mStatus.equals(that.mStatus) : that.mStatus != null)
			return false;
		if (mTerminalIdentifier != null ? !mTerminalIdentifier.equals(that.mTerminalIdentifier)
				: that.mTerminalIdentifier != null)
			return false;
		if (mTransactionCounter != null ? !mTransactionCounter.equals(that.mTransactionCounter)
				: that.mTransactionCounter != null)
			return false;
		// mType is compared with !=, so both sides must hold the same reference or both be null.
		if (mType != that.mType)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the same twelve fields that equals checks, in declaration order, with multiplier
		// 31 and 0 for null. This keeps equal entries hashing equal. For example, if only
		// mIdentifier is set, with hash h, the result is h times 31 to the eleventh power, with
		// int overflow wrapping.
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

	@Override
	public String toString() {
		// Prints every field, including the four that equals ignores, so two entries whose output
		// differs can still be equal.
		return "WhitelistAccessory{" +
				"mIdentifier='" + mIdentifier + '\'' +
				", mStatus='" + mStatus + '\'' +
				", mType=" + mType +
				", mSerialNumber='" + mSerialNumber + '\'' +
				", mTerminalIdentifier='" + mTerminalIdentifier + '\'' +
				", mConfigurationVersion='" + mConfigurationVersion + '\'' +
				", mSoftwareVersion='" + mSoftwareVersion + '\'' +
				", mFirmwareVersion='" + mFirmwareVersion + '\'' +
				", mTransactionCounter=" + mTransactionCounter +
				", mRequiredSoftware=" + mRequiredSoftware +
				", mRequiredConfiguration=" + mRequiredConfiguration +
				", mRequiredFirmware=" + mRequiredFirmware +
				", mEncryptionStatus=" + mEncryptionStatus +
				", mUpdateStatus=" + mUpdateStatus +
				", mTerminalIds=" + mTerminalIds +
				", mRequiredEncryption=" + mRequiredEncryption +
				'}';
	}
}
