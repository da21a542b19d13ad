package io.mpos.mock;

import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.paymentdetails.PaymentDetailsScheme;

import java.util.EnumSet;

/**
 * This class can be used to configure the mock SDK for debugging and test
 * purposes.
 */
public interface MockConfiguration {

    /**
     * Outcome the mock payment accessory produces, held by get/setPaymentAccessoryBehavior. Only
     * one value applies at a time, whereas PaymentAccessoryOptions combine in a set.
     */
    public enum PaymentAccessoryBehavior {
        APPROVE, DECLINE_OFFLINE, DECLINE_ONLINE, ABORT, ERROR
    }

    /**
     * Used as an EnumSet, so several options can hold at once. NONE is an ordinary member: a set
     * such as {NONE, ASK_SIGNATURE} can be built, and an empty set is distinct from a set holding
     * NONE.
     */
    public enum PaymentAccessoryOptions {
        NONE, PIN_ASK_OK, PIN_WRONG, PIN_RETRY, PIN_LAST_TRY, ASK_SIGNATURE
    }

    public enum PaymentAccessorySource {
        ICC, ICC_WITH_MULTIPLE_APPS, MAGSTRIPE
    }

    /**
     * One gateway outcome applies at a time. Each ERROR_DURING_* constant is separate, so a test
     * picks a single step to fail rather than a combination.
     */
    public enum GatewayBehavior {
        APPROVE, DECLINE, ERROR_DURING_REGISTER, ERROR_DURING_LOOKUP, ERROR_DURING_EXECUTE, ERROR_DURING_FINALIZE_OR_VOID
    }

    /**
     * Combined as an EnumSet through setGatewayOptions, independently of the single
     * GatewayBehavior.
     */
    public enum GatewayOptions {
        NONE, REQUIRE_IDENTIFICATION
    }

    public enum AccessoryUpdateBehavior {
        NO_UPDATE, UPDATE_AVAILABLE_AND_REQUIRED, ERROR_DURING_CHECK_REQUIREMENTS, ERROR_DURING_UPDATE
    }
    
    /**
     * Printer behaviour, held by get/setPrinterAccessoryComponentBehaviour. Only one value applies
     * at a time.
     */
    public enum PrinterAccessoryComponentBehaviour {
        NORMAL, EMPTY_PAPER, COVER_OPEN
    }    
    
    public enum TippingAccessoryComponentBehaviour {
        ENTERED, NO_TIP, ERROR
    }

    /**
     * Retrieves the payment accessory behavior.
     *
     * @return the payment accessory behavior
     */
    public PaymentAccessoryBehavior getPaymentAccessoryBehavior();

    /**
     * Sets the payment accessory behavior.
     *
     * @param behavior
     *            the behavior.
     */
    public void setPaymentAccessoryBehavior(final PaymentAccessoryBehavior behavior);

    /**
     * Retrieves the payment accessory options.
     *
     * @return the payment accessory options.
     */
    public EnumSet<PaymentAccessoryOptions> getPaymentAccessoryOptions();

    /**
     * Sets the payment accessory options.
     *
     * @param options
     *            the options.
     */
    public void setPaymentAccessoryOptions(final EnumSet<PaymentAccessoryOptions> options);

    /**
     * Retrieves the payment accessory source.
     *
     * @return the payment accessory source.
     */
    public PaymentAccessorySource getPaymentAccessorySource();

    /**
     * Sets the payment accessory source, controlling the type of card being inserted / presented by the user.
     *
     * @param source
     *            the source.
     */
    public void setPaymentAccessorySource(final PaymentAccessorySource source);

    /**
     * Retrieves the gateway behavior.
     *
     * @return the gateway behavior.
     */
    public GatewayBehavior getGatewayBehavior();

    /**
     * Sets the gateway behavior.
     *
     * @param behavior
     *            the behavior.
     */
    public void setGatewayBehavior(GatewayBehavior behavior);

    /**
     * Retrieves the gateway options.
     *
     * @return the gateway options.
     */
    public EnumSet<GatewayOptions> getGatewayOptions();

    /**
     * Sets the gateway options.
     *
     * @param options
     *            the options.
     */
    public void setGatewayOptions(EnumSet<GatewayOptions> options);
    
    /**
     * Gets the accessory update behavior.
     * 
     * @return the accessory update behavior.
     */
    public AccessoryUpdateBehavior getUpdateBehavior();

    /**
     * Sets the accessory update behavior.
     * 
     * @param behavior the behavior.
     */
    public void setUpdateBehavior(AccessoryUpdateBehavior behavior);

    /**
     * Gets the payment details scheme.
     * 
     * @return the payment details scheme.
     */
    public PaymentDetailsScheme getPaymentDetailsScheme();
    
    /**
     * Sets the payment details scheme. 
     * 
     * @param scheme the scheme.
     */
    public void setPaymentDetailsScheme(PaymentDetailsScheme scheme);

    /*
     * DELAY
     */

    public void setDelayShort(long delayShort);
    /**
     * No unit is declared for the short delay, unlike the long delay, which is in milliseconds.
     */
    public long getDelayShort();
    
    /**
     * This delay is used in accessory connect/disconnect and update workflows.
     *
     * @param delay the delay, in milliseconds
     */
    public void setDelayLong(long delay);

    /**
     * Gets the delay used in accessory connect/disconnect and update workflows.
     *
     * @return the delay, in milliseconds
     */
    public long getDelayLong();
    

    /*
     * TIPPING
     */
    
    public TippingAccessoryComponentBehaviour getTippingAccessoryComponentBehaviour();
    public void setTippingAccessoryComponentBehaviour(TippingAccessoryComponentBehaviour tippingAccessoryComponentBehaviour);
    
    
    /*
     * PRINTER
     */
    
    /**
     * Gets the behavior of the mock accessory printer.
     * 
     * @return the printer behavior
     */
    public PrinterAccessoryComponentBehaviour getPrinterAccessoryComponentBehaviour();

    /**
     * Sets the behavior of the mock printer accessory.
     * 
     * @param printerAccessoryComponentBehaviour the behavior
     */
    public void setPrinterAccessoryComponentBehaviour(PrinterAccessoryComponentBehaviour printerAccessoryComponentBehaviour);
        
    
    /**
     * Also an EnumSet, so an empty set is a valid value and differs from null.
     */
    public EnumSet<AccessoryUpdateRequirementComponent> getUpdateRequirementComponents();

    public void setUpdateRequirementComponents(EnumSet<AccessoryUpdateRequirementComponent> components);
    

    /**
     * Resets the MockConfiguration to defaults.
     */
    public void resetToDefaults();
}
