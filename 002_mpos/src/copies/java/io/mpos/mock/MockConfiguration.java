/*
 * Groups the settings of a mock setup as getter/setter pairs. Single-outcome settings take one
 * constant of a nested enum. Option, feature, source-restriction and component settings take an
 * EnumSet, so several values can be active together. Two long delay values and a BigDecimal limit
 * round out the settings, and resetToDefaults takes no arguments, so the defaults belong to the
 * implementing class.
 */
package io.mpos.mock;

import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;

import java.math.BigDecimal;
import java.util.EnumSet;

/// This interface provides means for configuring mock behavior.
public interface MockConfiguration {

    /// Returns the currently configured behavior.
    ///
    /// @return behavior
    PaymentAccessoryBehavior getPaymentAccessoryBehavior();

    /// Sets the behavior.
    ///
    /// @param behavior the new behavior
    void setPaymentAccessoryBehavior(PaymentAccessoryBehavior behavior);

    /**
     * Options form a set, unlike the single behavior value; NONE is an ordinary member, so it can
     * sit beside other options, and an empty set is also possible.
     */
    EnumSet<PaymentAccessoryOptions> getPaymentAccessoryOptions();

    void setPaymentAccessoryOptions(EnumSet<PaymentAccessoryOptions> options);

    /**
     * Exactly one card source per configuration, taken from the nested PaymentAccessorySource
     * enum.
     */
    PaymentAccessorySource getPaymentAccessorySource();

    void setPaymentAccessorySource(PaymentAccessorySource source);

    /**
     * Extra features are kept apart from the source, so NFC can be listed here independently of
     * choosing NFC as the source.
     */
    EnumSet<PaymentAccessoryExtraFeature> getPaymentAccessoryExtraFeatures();

    void setPaymentAccessoryExtraFeatures(EnumSet<PaymentAccessoryExtraFeature> features);

    /// Returns the currently configured behavior.
    ///
    /// @return behavior
    GatewayBehavior getGatewayBehavior();

    /// Sets the behavior.
    ///
    /// @param behavior the new behavior
    void setGatewayBehavior(GatewayBehavior behavior);

    /// Returns the currently configured provisioning behavior
    GatewayProvisioningBehavior getGatewayProvisioningBehavior();

    /// Sets the provisioning behavior.
    void setGatewayProvisioningBehavior(GatewayProvisioningBehavior behavior);

    EnumSet<GatewayOptions> getGatewayOptions();

    void setGatewayOptions(EnumSet<GatewayOptions> options);

    /**
     * Uses PaymentDetailsSource from the payment-details package, not the mock's own
     * PaymentAccessorySource enum.
     */
    EnumSet<PaymentDetailsSource> getGatewayProcessingOptionsAllowedSources();

    void setGatewayProcessingOptionsAllowedSources(EnumSet<PaymentDetailsSource> sources);

    AccessoryUpdateBehavior getUpdateBehavior();

    void setUpdateBehavior(AccessoryUpdateBehavior updateBehavior);

    AccessoryConnectionBehavior getAccessoryConnectionBehavior();

    void setAccessoryConnectionBehavior(AccessoryConnectionBehavior accessoryConnectabilityBehavior);

    WhitelistBehavior getWhitelistBehavior();

    void setWhitelistBehavior(WhitelistBehavior whitelistBehavior);

    PaymentDetailsScheme getPaymentDetailsScheme();

    void setPaymentDetailsScheme(PaymentDetailsScheme scheme);

    PrinterAccessoryComponentBehavior getPrinterAccessoryComponentBehavior();

    void setPrinterAccessoryComponentBehavior(PrinterAccessoryComponentBehavior printerAccessoryComponentBehavior);

    /**
     * Short and long delays are two independent values; nothing in this interface requires short
     * to be less than long.
     */
    void setDelayShort(long miliseconds);

    long getDelayShort();

    void setDelayLong(long miliseconds);

    long getDelayLong();

    TippingAccessoryComponentBehavior getTippingAccessoryComponentBehavior();

    void setTippingAccessoryComponentBehavior(TippingAccessoryComponentBehavior tippingAccessoryComponentBehavior);

    AskForConfirmationInteractionComponentBehavior getAskForConfirmationInteractionComponentBehavior();

    void setAskForConfirmationInteractionComponentBehavior(AskForConfirmationInteractionComponentBehavior askForConfirmationInteractionComponentBehavior);

    AskForNumberInteractionComponentBehavior getAskForNumberInteractionComponentBehavior();

    void setAskForNumberInteractionComponentBehavior(AskForNumberInteractionComponentBehavior askForIntegerInteractionComponentBehavior);

    ReadCardBehavior getReadCardBehaviour();

    void setReadCardBehavior(ReadCardBehavior readCardBehavior);

    EnumSet<AccessoryUpdateRequirementComponent> getUpdateRequirementComponents();

    void setUpdateRequirementComponents(EnumSet<AccessoryUpdateRequirementComponent> updateRequirementComponents);

    EnumSet<AccessoryComponentType> getSupportedAccessoryComponentTypes();

    void setSupportedAccessoryComponentTypes(EnumSet<AccessoryComponentType> componentTypes);

    EnumSet<GatewayFeature> getSupportedGatewayFeatures();

    void setSupportedGatewayFeatures(EnumSet<GatewayFeature> gatewayFeatures);

    EnumSet<ProcessingWorkflowBehavior> getProcessingWorkflowBehaviors();

    void setProcessingWorkflowBehaviors(EnumSet<ProcessingWorkflowBehavior> processingWorkflowBehaviors);

    /**
     * A BigDecimal keeps the limit as an exact decimal amount rather than a floating-point value.
     */
    void setNoCvmLimit(BigDecimal noCvmLimit);

    BigDecimal getNoCvmLimit();

    void resetToDefaults();

    /**
     * Each behavior enum below backs one single-valued setting, so one outcome is configured per
     * setting at a time.
     */
    enum PaymentAccessoryBehavior {
        APPROVE, DECLINE_OFFLINE, DECLINE_ONLINE, ABORT, ERROR
    }

    enum PaymentAccessoryOptions {
        NONE, ONLINE_PIN, PIN_ASK_OK, PIN_WRONG, PIN_RETRY, PIN_LAST_TRY, PIN_BYPASS, ASK_SIGNATURE
    }

    enum PaymentAccessorySource {
        ICC, ICC_WITH_MULTIPLE_APPS, MAGSTRIPE, NFC
    }

    /**
     * Shares the name NFC with a PaymentAccessorySource constant, but the two belong to distinct
     * types and are never equal.
     */
    enum PaymentAccessoryExtraFeature {
        NFC
    }

    enum GatewayBehavior {
        APPROVE, APPROVE_EARLY, DECLINE, ERROR_DURING_REGISTER, ERROR_DURING_LOOKUP, ERROR_DURING_EXECUTE, ERROR_DURING_FINALIZE_OR_VOID, INCONCLUSIVE_DURING_EXECUTE, INCONCLUSIVE_DURING_FINALIZE_OR_VOID
    }

    enum GatewayProvisioningBehavior {
        SUCCESS, ERROR
    }

    enum GatewayOptions {
        NONE, REQUIRE_IDENTIFICATION
    }

    enum AccessoryUpdateBehavior {
        NO_UPDATE, UPDATE_AVAILABLE_AND_REQUIRED, ERROR_DURING_CHECK_REQUIREMENTS, ERROR_DURING_UPDATE
    }

    enum AccessoryConnectionBehavior {
        SUCCESS, BUSY, NOT_FOUND
    }

    enum WhitelistBehavior {
        INCLUDE_CONNECTED, EXCLUDE_CONNECTED
    }

    enum PrinterAccessoryComponentBehavior {
        NORMAL, EMPTY_PAPER, COVER_OPEN
    }

    enum TippingAccessoryComponentBehavior {
        ENTERED, NO_TIP, ERROR
    }

    enum AskForConfirmationInteractionComponentBehavior {
        OK_PRESSED, CANCEL_PRESSED, BACK_PRESSED, NUMERIC_PRESSED, IS_BUSY
    }

    enum AskForNumberInteractionComponentBehavior {
        SUCCESS, ABORT, IS_BUSY
    }

    enum ReadCardBehavior {
        CARD_SWIPED, ABORTED, FAILED, IS_BUSY
    }

    /**
     * The trailing comma after the only constant is legal Java and adds no member.
     */
    enum GatewayFeature {
        READ_LOYALTY_CARD,
    }

    /**
     * Used as a set, so QUICK_CHIP and US_MAGSTRIPE can be enabled together.
     */
    enum ProcessingWorkflowBehavior {
        QUICK_CHIP,
        US_MAGSTRIPE
    }
}
