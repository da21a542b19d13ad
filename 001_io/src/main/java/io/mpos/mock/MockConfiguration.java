/*
 * Declares a settings contract of paired getters and setters, each choosing one outcome from a
 * nested enum, or several options held in an EnumSet. Two delay values and a no-CVM limit are also
 * kept, and resetToDefaults is the one member that is not an accessor. Each nested enum is
 * implicitly public and static, so outside code refers to values such as
 * MockConfiguration.GatewayBehavior.DECLINE. The interface holds no state itself: storing,
 * defaulting and reading these values all belong to an implementation.
 */
package io.mpos.mock;

import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;

import java.math.BigDecimal;
import java.util.EnumSet;

public interface MockConfiguration {

	/**
	 * Interface methods are public and abstract whether or not they are marked, so the mixed use
	 * of public below changes nothing.
	 */
	public PaymentAccessoryBehavior getPaymentAccessoryBehavior();
	public void setPaymentAccessoryBehavior(PaymentAccessoryBehavior value);

	/**
	 * An EnumSet lets several options be active at once, and an empty set is a different value
	 * from a set that holds only NONE.
	 */
	public EnumSet<PaymentAccessoryOptions> getPaymentAccessoryOptions();
	public void setPaymentAccessoryOptions(EnumSet<PaymentAccessoryOptions> value);

	public PaymentAccessorySource getPaymentAccessorySource();
	public void setPaymentAccessorySource(PaymentAccessorySource value);

	public EnumSet<PaymentAccessoryExtraFeature> getPaymentAccessoryExtraFeatures();
	public void setPaymentAccessoryExtraFeatures(EnumSet<PaymentAccessoryExtraFeature> value);

	public GatewayBehavior getGatewayBehavior();
	public void setGatewayBehavior(GatewayBehavior value);

	public GatewayProvisioningBehavior getGatewayProvisioningBehavior();
	public void setGatewayProvisioningBehavior(GatewayProvisioningBehavior value);

	public EnumSet<GatewayOptions> getGatewayOptions();
	public void setGatewayOptions(EnumSet<GatewayOptions> value);

	public EnumSet<PaymentDetailsSource> getGatewayProcessingOptionsAllowedSources();
	public void setGatewayProcessingOptionsAllowedSources(EnumSet<PaymentDetailsSource> value);

	public AccessoryUpdateBehavior getUpdateBehavior();
	public void setUpdateBehavior(AccessoryUpdateBehavior value);

	public AccessoryConnectionBehavior getAccessoryConnectionBehavior();
	public void setAccessoryConnectionBehavior(AccessoryConnectionBehavior value);

	public WhitelistBehavior getWhitelistBehavior();
	public void setWhitelistBehavior(WhitelistBehavior value);

	public PaymentDetailsScheme getPaymentDetailsScheme();
	public void setPaymentDetailsScheme(PaymentDetailsScheme value);

	public PrinterAccessoryComponentBehavior getPrinterAccessoryComponentBehavior();
	public void setPrinterAccessoryComponentBehavior(PrinterAccessoryComponentBehavior value);

	/**
	 * Delays are plain longs with no unit stated here, and in these two pairs the setter comes
	 * before the getter.
	 */
	public void setDelayShort(long value);
	public long getDelayShort();

	public void setDelayLong(long value);
	public long getDelayLong();

	public TippingAccessoryComponentBehavior getTippingAccessoryComponentBehavior();
	public void setTippingAccessoryComponentBehavior(TippingAccessoryComponentBehavior value);

	public AskForConfirmationInteractionComponentBehavior getAskForConfirmationInteractionComponentBehavior();
	public void setAskForConfirmationInteractionComponentBehavior(AskForConfirmationInteractionComponentBehavior value);

	public AskForNumberInteractionComponentBehavior getAskForNumberInteractionComponentBehavior();
	public void setAskForNumberInteractionComponentBehavior(AskForNumberInteractionComponentBehavior value);

	/**
	 * The getter is spelled Behaviour and the setter Behavior, so an implementation must declare
	 * both names exactly as written.
	 */
	public ReadCardBehavior getReadCardBehaviour();
	public void setReadCardBehavior(ReadCardBehavior value);

	/**
	 * These names differ as well, getSubmitTransactionBehavior against
	 * setSubmitTransactionsBatchBehavior, though both use SubmitTransactionsBatchBehavior.
	 */
	public SubmitTransactionsBatchBehavior getSubmitTransactionBehavior();
	public void setSubmitTransactionsBatchBehavior(SubmitTransactionsBatchBehavior value);

	public SynchronizeConfigurationBehavior getSynchronizeConfigurationBehavior();
	public void setSynchronizeConfigurationBehavior(SynchronizeConfigurationBehavior value);

	public EnumSet<AccessoryUpdateRequirementComponent> getUpdateRequirementComponents();
	public void setUpdateRequirementComponents(EnumSet<AccessoryUpdateRequirementComponent> value);

	public EnumSet<AccessoryComponentType> getSupportedAccessoryComponentTypes();
	public void setSupportedAccessoryComponentTypes(EnumSet<AccessoryComponentType> value);

	public EnumSet<GatewayFeature> getSupportedGatewayFeatures();
	public void setSupportedGatewayFeatures(EnumSet<GatewayFeature> value);

	public EnumSet<ProcessingWorkflowBehavior> getProcessingWorkflowBehaviors();
	public void setProcessingWorkflowBehaviors(EnumSet<ProcessingWorkflowBehavior> value);

	public WalletApprovalBehavior getWalletApprovalBehavior();
	public void setWalletApprovalBehavior(WalletApprovalBehavior value);

	/**
	 * BigDecimal keeps the scale, so 25.00 and 25 are equal by compareTo but not by equals;
	 * compare limits with compareTo.
	 */
	public void setNoCvmLimit(BigDecimal noCvmLimit);
	public BigDecimal getNoCvmLimit();

	/**
	 * The interface does not say what the defaults are, so that is left to each implementation.
	 */
	public void resetToDefaults();

	/**
	 * Declared without public, but it is still public because it is an interface member.
	 */
	void setOfflineConfigurationBehavior(final OfflineConfigurationBehavior value);
	public OfflineConfigurationBehavior getOfflineConfigurationBehavior();

	public DccSelectionBehavior getDccSelectionBehavior();
	public void setDccSelectionBehavior(final DccSelectionBehavior value);

	/**
	 * Several lists here end with a trailing comma, which Java accepts, so new constants can be
	 * appended after it.
	 */
	enum PaymentAccessoryBehavior {
		APPROVE,
		DECLINE_OFFLINE,
		DECLINE_ONLINE,
		ABORT,
		ERROR,

	}

	/**
	 * NONE is an ordinary constant here and in GatewayOptions, so nothing in the type stops a set
	 * from holding NONE alongside other options.
	 */
	enum PaymentAccessoryOptions {
		NONE,
		ONLINE_PIN,
		PIN_ASK_OK,
		PIN_WRONG,
		PIN_RETRY,
		PIN_LAST_TRY,
		PIN_BYPASS,
		ASK_SIGNATURE,

	}

	enum PaymentAccessorySource {
		ICC,
		ICC_WITH_MULTIPLE_APPS,
		MAGSTRIPE,
		NFC,

	}

	/**
	 * This NFC is a different constant from PaymentAccessorySource.NFC, and the two cannot be used
	 * in place of each other despite the shared name.
	 */
	enum PaymentAccessoryExtraFeature {
		NFC,

	}

	enum GatewayBehavior {
		APPROVE,
		APPROVE_EARLY,
		DECLINE,
		ERROR_DURING_REGISTER,
		ERROR_DURING_LOOKUP,
		ERROR_DURING_LOOKUP_TRANSACTION_ERROR,
		ERROR_DURING_EXECUTE,
		ERROR_DURING_FINALIZE_OR_VOID,
		INCONCLUSIVE_DURING_EXECUTE,
		INCONCLUSIVE_DURING_FINALIZE_OR_VOID,
		DECLINE_VERIFICATION_FAILED,
		APPROVE_PARTIALLY,
		ACCESSORY_NOT_WHITELISTED,

	}

	enum GatewayProvisioningBehavior {
		SUCCESS,
		ERROR,

	}

	enum GatewayOptions {
		NONE,
		REQUIRE_IDENTIFICATION,
		DCC_SUPPORTED

	}

	enum AccessoryUpdateBehavior {
		NO_UPDATE,
		UPDATE_AVAILABLE_AND_REQUIRED,
		ERROR_DURING_CHECK_REQUIREMENTS,
		ERROR_DURING_UPDATE

	}

	enum SynchronizeConfigurationBehavior {
		SUCCESS,
		ERROR
	}

	enum SubmitTransactionsBatchBehavior {
		SUCCESS,
		ERROR,
		PENDING_MANUAL_REVIEW
	}

	enum AccessoryConnectionBehavior {

		SUCCESS,
		BUSY,
		NOT_FOUND,

	}

	enum WhitelistBehavior {

		INCLUDE_CONNECTED,
		EXCLUDE_CONNECTED,

	}

	enum PrinterAccessoryComponentBehavior {

		NORMAL,
		EMPTY_PAPER,
		COVER_OPEN,

	}

	enum TippingAccessoryComponentBehavior {
		ENTERED,
		NO_TIP,
		ERROR
	}

	enum AskForNumberInteractionComponentBehavior {
		SUCCESS,
		ABORT,
		IS_BUSY,
	}

	enum AskForConfirmationInteractionComponentBehavior {
		OK_PRESSED,
		CANCEL_PRESSED,
		BACK_PRESSED,
		NUMERIC_PRESSED,
		IS_BUSY,
	}

	enum ReadCardBehavior {
		CARD_SWIPED,
		ABORTED,
		FAILED,
		IS_BUSY
	}

	enum GatewayFeature {
		READ_LOYALTY_CARD,
		OFFLINE_TRANSACTIONS,
	}

	enum ProcessingWorkflowBehavior {
		QUICK_CHIP,
		US_MAGSTRIPE,
		US_EMV_REFUND,
		PREFERRED_AID_SELECTION,
		VOID_ON_MAGSTRIPE_FALLBACK,
		VOID_ON_TRY_ANOTHER_CARD,
	}

	/**
	 * WalletApprovalBehavior and AlternativePaymentApprovalBehavior share the same constants but
	 * are separate types, so a value of one cannot stand in for the other.
	 */
	enum WalletApprovalBehavior {
		OFFLINE,
		ONLINE,
	}

	enum AlternativePaymentApprovalBehavior {
		OFFLINE,
		ONLINE,
	}

	enum VerificationResultsBehavior {
		ALL_MATCH,
		CVV_MATCH_ONLY,
		ADDRESS_MATCH_ONLY,
		NO_DATA_MATCHES,
		DATA_NOT_CHECKED,
	}

	enum BarcodeScannerBehavior {
		SUCCESSFUL_SINGLE_SCAN,
	}

	enum AskForCardDataWithParametersBehavior {
		SUCCESS,
	}

	enum OfflineConfigurationBehavior {
		PRESENT,
		NOT_PRESENT,
	}

	enum DccSelectionBehavior {
		ORIGINAL_SELECTED,
		CONVERTED_SELECTED,
		ABORTED,
	}

	/**
	 * These DCC lookup accessors come after the nested enums but are ordinary abstract members,
	 * like the ones at the top.
	 */
	public DccLookupBehavior getDccLookupBehavior();

	public void setDccLookupBehavior(final DccLookupBehavior value);

	/**
	 * SAME_CURRENCY is a separate outcome from SUCCESSFUL and NOT_SUCCESSFUL, so code that
	 * switches on this enum needs a branch for it.
	 */
	enum DccLookupBehavior {
		SUCCESSFUL,
		NOT_SUCCESSFUL,
		SAME_CURRENCY,
		ERROR,
	}
}
