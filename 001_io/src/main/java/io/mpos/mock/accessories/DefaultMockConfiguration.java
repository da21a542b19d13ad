/*
 * Holds one mutable set of mock behaviors and settings and exposes each through the
 * MockConfiguration getters and setters. A single shared object is created when the class loads,
 * and both getInstance and getBaseInstance return it. applyAmount compares a transaction amount
 * against a table of special values. On a match it first restores the fields that clearOverrides
 * covers and then overrides one or two of them. Any other amount copies fields from the base
 * object instead. resetToDefaults restores every field, including those that clearOverrides leaves
 * alone, and set-valued fields are stored and returned by reference, so a set passed in or handed
 * out stays live inside the configuration.
 */
package io.mpos.mock.accessories;

import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.mock.MockConfiguration;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * The class is final and declares no constructor, so the implicit public constructor can create
 * separate instances besides the shared one. Each of those starts from the field initializers
 * below.
 */
public final class DefaultMockConfiguration implements MockConfiguration{
    
    /**
     * Equals none of the fifteen special amounts, so applyAmount(sampleAmount) takes the fallback
     * branch and copies from the base object.
     */
    public static final BigDecimal sampleAmount                     = new BigDecimal("12.34");
    
    // if a special amount is entered, this will map to various settings
    private static BigDecimal resetAmount                           = new BigDecimal("106");
    /**
     * These values are private, static and not final, and only applyAmount reads them. All fifteen
     * are distinct, so the order of its else-if checks never decides which branch runs.
     */
    private static BigDecimal pinAskOkAmount                        = new BigDecimal("107.1");
    private static BigDecimal askSignatureAmount                    = new BigDecimal("108.2");
    private static BigDecimal declineOfflineAmount                  = new BigDecimal("109.3");
    private static BigDecimal declineOnlineAmount                   = new BigDecimal("110.4");
    private static BigDecimal abortAmount                           = new BigDecimal("111.5");
    private static BigDecimal pinAskAbortAmount                     = new BigDecimal("112.6");
    private static BigDecimal multipleAppsAmount                    = new BigDecimal("113.73");
    private static BigDecimal gatewayDeclineAmount                  = new BigDecimal("114.99");
    private static BigDecimal gatewayExecuteErrorAmount             = new BigDecimal("119.1");
    /**
     * Matching uses compareTo, which ignores scale, so 115, 115.0 and 115.00 all select this
     * entry. With equals, only a value written with exactly one decimal place would match.
     */
    private static BigDecimal gatewayFinalizeErrorAmount            = new BigDecimal("115.0");
    private static BigDecimal mastercardAmount                      = new BigDecimal("116.55");
    private static BigDecimal inconclusiveAmount                    = new BigDecimal("117.7");
    private static BigDecimal approveEarlyAmount                    = new BigDecimal("102.79");
    private static BigDecimal dccSupportedAmount                    = new BigDecimal("80.23");
    
    
    /**
     * Each initializer equals what resetToDefaults assigns, so a new instance starts in the same
     * state as after a reset, except for updateRequirementComponents.
     */
    private PaymentAccessoryBehavior                 paymentAccessoryBehavior                       = PaymentAccessoryBehavior.APPROVE;
    /**
     * An empty choice of options is written as the single element NONE rather than an empty set,
     * and the options setter substitutes that same set for null.
     */
    private EnumSet<PaymentAccessoryOptions>         paymentAccessoryOptions                        = EnumSet.of(PaymentAccessoryOptions.NONE);
    /**
     * Neither applyAmount nor clearOverrides touches this set, so only its setter and
     * resetToDefaults change it.
     */
    private EnumSet<PaymentAccessoryExtraFeature>    paymentAccessoryExtraFeatures                  = EnumSet.noneOf(PaymentAccessoryExtraFeature.class);
    private PaymentAccessorySource                   paymentAccessorySource                         = PaymentAccessorySource.ICC;
    private GatewayBehavior                          gatewayBehavior                                = GatewayBehavior.APPROVE;
    private GatewayProvisioningBehavior              gatewayProvisioningBehavior                    = GatewayProvisioningBehavior.SUCCESS;
    private EnumSet<GatewayOptions>                  gatewayOptions                                 = EnumSet.of(GatewayOptions.NONE);
    /**
     * Starts with every PaymentDetailsSource and, like provisioning, changes only through its
     * setter or resetToDefaults.
     */
    private EnumSet<PaymentDetailsSource>            gatewayProcessingOptionsAllowedSources         = EnumSet.allOf(PaymentDetailsSource.class);
    private AccessoryUpdateBehavior                  updateBehavior                                 = AccessoryUpdateBehavior.NO_UPDATE;
    private AccessoryConnectionBehavior              accessoryConnectionBehavior                    = AccessoryConnectionBehavior.SUCCESS;
    private WhitelistBehavior                        whitelistBehavior                              = WhitelistBehavior.INCLUDE_CONNECTED;
    private PrinterAccessoryComponentBehavior        printerAccessoryComponentBehavior              = PrinterAccessoryComponentBehavior.NORMAL;
    private TippingAccessoryComponentBehavior        tippingAccessoryComponentBehavior              = TippingAccessoryComponentBehavior.ENTERED;
    private AskForConfirmationInteractionComponentBehavior askForConfirmationInteractionComponentBehavior           = AskForConfirmationInteractionComponentBehavior.OK_PRESSED; 
    private AskForNumberInteractionComponentBehavior askForNumberInteractionComponentBehavior           = AskForNumberInteractionComponentBehavior.SUCCESS; 
    private ReadCardBehavior readCardBehavior               = ReadCardBehavior.CARD_SWIPED; 
    private SubmitTransactionsBatchBehavior submitTransactionsBatchBehavior      = SubmitTransactionsBatchBehavior.SUCCESS; 
    private SynchronizeConfigurationBehavior synchronizeConfigurationBehavior      = SynchronizeConfigurationBehavior.SUCCESS; 
    private OfflineConfigurationBehavior                offlineConfigurationBehavior                    = OfflineConfigurationBehavior.PRESENT;
    private EnumSet<AccessoryComponentType>          supportedAccessoryComponentTypes               = EnumSet.allOf(AccessoryComponentType.class);
    /**
     * Every non-null amount passed to applyAmount replaces this with a new set of all features,
     * whether through clearOverrides or the fallback branch. A value from the setter therefore
     * lasts only until the next such call.
     */
    private EnumSet<GatewayFeature> supportedGatewayFeatures = EnumSet.allOf(GatewayFeature.class); 
    private EnumSet<ProcessingWorkflowBehavior> processingWorkflowBehaviors = EnumSet.noneOf(ProcessingWorkflowBehavior.class);
    /**
     * Only setWalletApprovalBehavior and resetToDefaults assign this.
     */
    private WalletApprovalBehavior walletApprovalBehavior = WalletApprovalBehavior.OFFLINE; 
    
    private PaymentDetailsScheme                   paymentDetailsScheme                   = PaymentDetailsScheme.VISA;
    /**
     * Reset to zero by every special amount, and copied from the base object by the fallback
     * branch.
     */
    private BigDecimal noCvmLimit = BigDecimal.ZERO; 
    /**
     * Only its setter and resetToDefaults change the selection behavior. The lookup behavior below
     * is also set by the DCC amount.
     */
    private DccSelectionBehavior dccSelectionBehavior = DccSelectionBehavior.ORIGINAL_SELECTED; 
    private DccLookupBehavior dccLookupBehavior = DccLookupBehavior.NOT_SUCCESSFUL; 
    /**
     * No unit is stated in this class. applyAmount never changes these two values; only their
     * setters and resetToDefaults do.
     */
    private long delayShort                                         = 500;
    private long delayLong                                          = 700;
    /**
     * Has no initializer, so it is null until clearOverrides, resetToDefaults, the fallback branch
     * of applyAmount or setUpdateRequirementComponents assigns it.
     */
    private EnumSet<AccessoryUpdateRequirementComponent> updateRequirementComponents;
    
    private boolean dirty;
    
    
    /**
     * Built during class initialization, so getInstance returns the same object for every caller,
     * and any setter call on it is seen by all of them.
     */
    private static DefaultMockConfiguration instance                       = new DefaultMockConfiguration();
    /**
     * Refers to the very same object as instance, not a copy, so getBaseInstance and getInstance
     * return one object unless one of these fields is reassigned.
     */
    private static DefaultMockConfiguration baseInstance                       = instance;

    public static MockConfiguration getInstance() {
        return instance;
    }
    
    public static MockConfiguration getBaseInstance() {
        return baseInstance;
    }

    
    /**
     * At most one branch runs per call, and a null amount leaves every field unchanged. For
     * example, 110.4 restores the clearOverrides fields and then sets DECLINE_ONLINE, while 110.41
     * matches nothing and takes the fallback branch.
     */
    public final void applyAmount(BigDecimal amount) {
        if(amount == null){
            return;
        }
        
        // Only an alias: every write below goes to this object, whichever instance the method is
        // called on.
        DefaultMockConfiguration current = this;
        
        // The reset amount only calls clearOverrides. Fields outside that method, such as the
        // delays, provisioning and wallet approval, keep their values.
        if(amount.compareTo(resetAmount) == 0){
            clearOverrides();
        }
        else if(amount.compareTo(pinAskOkAmount) == 0){
            // clearOverrides runs before the override in every matching branch, so a setting left
            // by an earlier special amount, such as DECLINE_OFFLINE from 109.3, does not carry
            // into this one.
            clearOverrides();
            current.paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.PIN_ASK_OK);
        }
        else if(amount.compareTo(askSignatureAmount) == 0){
            clearOverrides();
            current.paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.ASK_SIGNATURE);
        }
        else if(amount.compareTo(declineOfflineAmount) == 0){
            clearOverrides();
            current.paymentAccessoryBehavior = PaymentAccessoryBehavior.DECLINE_OFFLINE;
        }
        else if(amount.compareTo(declineOnlineAmount) == 0){
            clearOverrides();
            current.paymentAccessoryBehavior = PaymentAccessoryBehavior.DECLINE_ONLINE;
        }
        else if(amount.compareTo(abortAmount) == 0){
            clearOverrides();
            current.paymentAccessoryBehavior = PaymentAccessoryBehavior.ABORT;
        }
        else if(amount.compareTo(pinAskAbortAmount) == 0){
            clearOverrides();
            // This branch sets both fields after clearOverrides, so the PIN option and ABORT hold
            // together and neither is reverted.
            current.paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.PIN_ASK_OK);
            current.paymentAccessoryBehavior = PaymentAccessoryBehavior.ABORT;
        }
        else if(amount.compareTo(multipleAppsAmount) == 0){
            clearOverrides();
            current.paymentAccessorySource = PaymentAccessorySource.ICC_WITH_MULTIPLE_APPS;
        }
        else if(amount.compareTo(gatewayDeclineAmount) == 0){
            clearOverrides();
            current.gatewayBehavior = GatewayBehavior.DECLINE;
        }
        else if(amount.compareTo(gatewayExecuteErrorAmount) == 0){
            clearOverrides();
            current.gatewayBehavior = GatewayBehavior.ERROR_DURING_EXECUTE;
        }
        else if(amount.compareTo(gatewayFinalizeErrorAmount) == 0){
            clearOverrides();
            current.gatewayBehavior = GatewayBehavior.ERROR_DURING_FINALIZE_OR_VOID;
        }
        else if(amount.compareTo(mastercardAmount) == 0){
            clearOverrides();
            // The scheme goes from VISA to MASTERCARD, and the gateway options become only
            // REQUIRE_IDENTIFICATION, which drops NONE.
            current.paymentDetailsScheme = PaymentDetailsScheme.MASTERCARD;
            current.gatewayOptions = EnumSet.of(GatewayOptions.REQUIRE_IDENTIFICATION);
        }
        else if(amount.compareTo(inconclusiveAmount) == 0){
            clearOverrides();
            current.gatewayBehavior = GatewayBehavior.INCONCLUSIVE_DURING_FINALIZE_OR_VOID;
        }
        else if(amount.compareTo(approveEarlyAmount) == 0){
            clearOverrides();
            current.gatewayBehavior = GatewayBehavior.APPROVE_EARLY;
        }
        else if(amount.compareTo(dccSupportedAmount) == 0) {
        	// clearOverrides does not touch dccLookupBehavior. SUCCESSFUL set here therefore stays
        	// after any later amount, including the reset amount, until setDccLookupBehavior or
        	// resetToDefaults changes it.
        	clearOverrides();
        	// Replaces the options with a set holding only DCC_SUPPORTED, so NONE is no longer
        	// present.
        	current.gatewayOptions = EnumSet.of(GatewayOptions.DCC_SUPPORTED);
        	current.dccLookupBehavior = DccLookupBehavior.SUCCESSFUL; 
        }
        else{
            // When called on the shared instance, base is this same object, so each assignment
            // below writes a field's own value back and only supportedGatewayFeatures actually
            // changes. On a separately constructed instance, these lines copy from the shared
            // object, and set fields end up referring to the same EnumSet objects.
            DefaultMockConfiguration base = baseInstance;
            current.paymentAccessoryBehavior = base.paymentAccessoryBehavior;
            current.paymentAccessoryOptions = base.paymentAccessoryOptions;
            current.paymentAccessorySource = base.paymentAccessorySource;
            current.paymentDetailsScheme = base.paymentDetailsScheme;
            current.gatewayBehavior = base.gatewayBehavior;
            current.gatewayOptions = base.gatewayOptions;
            current.updateBehavior = base.updateBehavior;
            current.accessoryConnectionBehavior = base.accessoryConnectionBehavior;
            // If the base object's set is still null, this copies null.
            current.updateRequirementComponents = base.updateRequirementComponents;
            current.tippingAccessoryComponentBehavior = base.tippingAccessoryComponentBehavior; 
            current.printerAccessoryComponentBehavior = base.printerAccessoryComponentBehavior; 
            current.askForConfirmationInteractionComponentBehavior = base.askForConfirmationInteractionComponentBehavior; 
            current.askForNumberInteractionComponentBehavior = base.askForNumberInteractionComponentBehavior; 
            current.readCardBehavior = base.readCardBehavior; 
            current.submitTransactionsBatchBehavior = base.submitTransactionsBatchBehavior; 
            current.synchronizeConfigurationBehavior = base.synchronizeConfigurationBehavior; 
            current.offlineConfigurationBehavior = base.offlineConfigurationBehavior; 
            current.supportedAccessoryComponentTypes = base.supportedAccessoryComponentTypes; 
            current.whitelistBehavior = base.whitelistBehavior; 
            // Not copied from the base object: this always gets a new set of every GatewayFeature.
            current.supportedGatewayFeatures = EnumSet.allOf(GatewayFeature.class); 
            current.processingWorkflowBehaviors = base.processingWorkflowBehaviors; 
            // Fields absent from this list keep their current values: extra features,
            // provisioning, allowed sources, wallet approval, both DCC behaviors and the delays.
            current.noCvmLimit = base.noCvmLimit; 
           
        }
        
        
        
    }
    

    /**
     * Called only from the matching branches of applyAmount. Each call creates new EnumSet
     * objects, so sets handed out earlier by getters are no longer the ones this configuration
     * holds.
     */
    private void clearOverrides() {
        paymentAccessoryBehavior                       = PaymentAccessoryBehavior.APPROVE;
        paymentAccessoryOptions                        = EnumSet.of(PaymentAccessoryOptions.NONE);
        paymentAccessorySource                         = PaymentAccessorySource.ICC;
        paymentDetailsScheme                           = PaymentDetailsScheme.VISA; 
        gatewayBehavior                                = GatewayBehavior.APPROVE;
        gatewayOptions                                 = EnumSet.of(GatewayOptions.NONE);
        updateBehavior                                 = AccessoryUpdateBehavior.NO_UPDATE;
        accessoryConnectionBehavior                    = AccessoryConnectionBehavior.SUCCESS;
        // An empty set rather than null, so after any special amount
        // getUpdateRequirementComponents returns a non-null set.
        updateRequirementComponents                    = EnumSet.noneOf(AccessoryUpdateRequirementComponent.class);
        tippingAccessoryComponentBehavior              = TippingAccessoryComponentBehavior.ENTERED;
        printerAccessoryComponentBehavior              = PrinterAccessoryComponentBehavior.NORMAL;
        askForConfirmationInteractionComponentBehavior = AskForConfirmationInteractionComponentBehavior.OK_PRESSED; 
        askForNumberInteractionComponentBehavior       = AskForNumberInteractionComponentBehavior.SUCCESS; 
        readCardBehavior                               = ReadCardBehavior.CARD_SWIPED; 
        submitTransactionsBatchBehavior                = SubmitTransactionsBatchBehavior.SUCCESS; 
        synchronizeConfigurationBehavior               = SynchronizeConfigurationBehavior.SUCCESS;
        offlineConfigurationBehavior                   = OfflineConfigurationBehavior.PRESENT;
        supportedAccessoryComponentTypes               = EnumSet.allOf(AccessoryComponentType.class);
        whitelistBehavior                              = WhitelistBehavior.INCLUDE_CONNECTED;
        supportedGatewayFeatures                       = EnumSet.allOf(GatewayFeature.class); 
        processingWorkflowBehaviors                    = EnumSet.noneOf(ProcessingWorkflowBehavior.class);
        // The last assignment; this method has no return value or other side effects.
        noCvmLimit                                     = BigDecimal.ZERO; 
    }



    @Override
    public final PaymentAccessoryBehavior getPaymentAccessoryBehavior() {
        return paymentAccessoryBehavior;
    }

    @Override
    public final void setPaymentAccessoryBehavior(PaymentAccessoryBehavior paymentAccessoryBehavior) {
        // Unlike the two EnumSet option setters, this and most other setters store null as given.
        this.paymentAccessoryBehavior = paymentAccessoryBehavior;
    }

    @Override
    public final EnumSet<PaymentAccessoryOptions> getPaymentAccessoryOptions() {
        // Returns the stored set itself, so adding to or removing from it changes this
        // configuration directly.
        return paymentAccessoryOptions;
    }

    @Override
    public final void setPaymentAccessoryOptions(EnumSet<PaymentAccessoryOptions> paymentAccessoryOptions) {
        // A null argument becomes the set holding only NONE. Otherwise the caller's own set is
        // kept, so later changes to it show up here.
        if(paymentAccessoryOptions == null){
            this.paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.NONE);
        }
        else{
            this.paymentAccessoryOptions = paymentAccessoryOptions;
        }
        
    }

    @Override
    public final EnumSet<PaymentAccessoryExtraFeature> getPaymentAccessoryExtraFeatures() {
        return paymentAccessoryExtraFeatures;
    }

    @Override
    public final void setPaymentAccessoryExtraFeatures(EnumSet<PaymentAccessoryExtraFeature> paymentAccessoryExtraFeatures) {
        // Has no null substitution, unlike the options setter, so null is stored and later
        // returned.
        this.paymentAccessoryExtraFeatures = paymentAccessoryExtraFeatures;
    }

    @Override
    public final PaymentAccessorySource getPaymentAccessorySource() {
        return paymentAccessorySource;
    }

    @Override
    public final void setPaymentAccessorySource(PaymentAccessorySource paymentAccessorySource) {
        this.paymentAccessorySource = paymentAccessorySource;
    }

    @Override
    public final GatewayBehavior getGatewayBehavior() {
        return gatewayBehavior;
    }

    @Override
    public final void setGatewayBehavior(GatewayBehavior gatewayBehavior) {
        this.gatewayBehavior = gatewayBehavior;
    }

    @Override
    public final GatewayProvisioningBehavior getGatewayProvisioningBehavior() {
        return gatewayProvisioningBehavior;
    }

    @Override
    public final void setGatewayProvisioningBehavior(
            GatewayProvisioningBehavior gatewayProvisioningBehavior) {
        // Neither applyAmount nor clearOverrides resets this, so the value stays until this setter
        // or resetToDefaults runs.
        this.gatewayProvisioningBehavior = gatewayProvisioningBehavior;
    }

    @Override
    public final EnumSet<GatewayOptions> getGatewayOptions() {
        return gatewayOptions;
    }

    @Override
    public final void setGatewayOptions(EnumSet<GatewayOptions> gatewayOptions) {
        // Same rule as the payment options setter: null becomes the set holding only NONE.
        if(gatewayOptions == null){
            this.gatewayOptions = EnumSet.of(GatewayOptions.NONE);
        }
        else{
            this.gatewayOptions = gatewayOptions;
        }
    }

    @Override
    public final EnumSet<PaymentDetailsSource> getGatewayProcessingOptionsAllowedSources() {
        return gatewayProcessingOptionsAllowedSources;
    }

    @Override
    public final void setGatewayProcessingOptionsAllowedSources(
            EnumSet<PaymentDetailsSource> gatewayProcessingOptionsAllowedSources) {
        // Survives every applyAmount call, since no branch assigns this field.
        this.gatewayProcessingOptionsAllowedSources = gatewayProcessingOptionsAllowedSources;
    }

    @Override
    public final AccessoryUpdateBehavior getUpdateBehavior() {
        return updateBehavior;
    }

    @Override
    public final void setUpdateBehavior(AccessoryUpdateBehavior updateBehavior) {
        this.updateBehavior = updateBehavior;
    }

    @Override
    public final AccessoryConnectionBehavior getAccessoryConnectionBehavior() {
        return this.accessoryConnectionBehavior;
    }

    @Override
    public final void setAccessoryConnectionBehavior(AccessoryConnectionBehavior accessoryConnectionBehavior){
        this.accessoryConnectionBehavior = accessoryConnectionBehavior;
    }
    
    @Override
    public final WhitelistBehavior getWhitelistBehavior() {
        return whitelistBehavior;
    }

    @Override
    public final void setWhitelistBehavior(WhitelistBehavior whitelistBehavior) {
        this.whitelistBehavior = whitelistBehavior;
    }

    @Override
    public final PaymentDetailsScheme getPaymentDetailsScheme() {
        return paymentDetailsScheme;
    }

    @Override
    public final void setPaymentDetailsScheme(PaymentDetailsScheme paymentDetailsScheme) {
        // Any special amount puts this back to VISA, and the Mastercard amount then sets
        // MASTERCARD.
        this.paymentDetailsScheme = paymentDetailsScheme;
    }

    @Override
    public final PrinterAccessoryComponentBehavior getPrinterAccessoryComponentBehavior() {
        return printerAccessoryComponentBehavior;
    }

    @Override
    public final void setPrinterAccessoryComponentBehavior(PrinterAccessoryComponentBehavior printerAccessoryComponentBehavior) {
        this.printerAccessoryComponentBehavior = printerAccessoryComponentBehavior;
    }


	@Override
	public final EnumSet<AccessoryUpdateRequirementComponent> getUpdateRequirementComponents() {
		// Returns null until one of the assigning paths has run. resetToDefaults is one of them.
		return updateRequirementComponents;
	}
	
	@Override
	public final void setUpdateRequirementComponents(EnumSet<AccessoryUpdateRequirementComponent> updateRequirementComponents) {
		// Accepts null, which returns the field to its uninitialized state until a later
		// assignment.
		this.updateRequirementComponents = updateRequirementComponents;
	}

	@Override
	public final EnumSet<AccessoryComponentType> getSupportedAccessoryComponentTypes() {
		return supportedAccessoryComponentTypes;
	}
	
	@Override
	public final void setSupportedAccessoryComponentTypes(EnumSet<AccessoryComponentType> supportedAccessoryComponentTypes) {
		// Stored by reference; every special amount replaces it with a new set of all component
		// types.
		this.supportedAccessoryComponentTypes = supportedAccessoryComponentTypes;
	}



    /**
     * Resets more fields than clearOverrides: extra features, provisioning, allowed sources,
     * wallet approval, the two DCC behaviors, the delays and dirty.
     */
    @Override
    public final void resetToDefaults() {
        this.paymentAccessoryBehavior = PaymentAccessoryBehavior.APPROVE;
        this.paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.NONE);
        this.paymentAccessoryExtraFeatures = EnumSet.noneOf(PaymentAccessoryExtraFeature.class);
        this.paymentAccessorySource = PaymentAccessorySource.ICC;
        this.gatewayBehavior = GatewayBehavior.APPROVE;
        this.gatewayProvisioningBehavior = GatewayProvisioningBehavior.SUCCESS;
        this.gatewayOptions = EnumSet.of(GatewayOptions.NONE);
        this.gatewayProcessingOptionsAllowedSources = EnumSet.allOf(PaymentDetailsSource.class);
        this.updateBehavior = AccessoryUpdateBehavior.NO_UPDATE;
        this.accessoryConnectionBehavior = AccessoryConnectionBehavior.SUCCESS;
        this.printerAccessoryComponentBehavior = PrinterAccessoryComponentBehavior.NORMAL;
        this.askForConfirmationInteractionComponentBehavior = AskForConfirmationInteractionComponentBehavior.OK_PRESSED;
        this.askForNumberInteractionComponentBehavior = AskForNumberInteractionComponentBehavior.SUCCESS;
        this.readCardBehavior = ReadCardBehavior.CARD_SWIPED;
        this.supportedAccessoryComponentTypes = EnumSet.allOf(AccessoryComponentType.class);
        this.paymentDetailsScheme = PaymentDetailsScheme.VISA;
        this.whitelistBehavior = WhitelistBehavior.INCLUDE_CONNECTED;
        this.supportedGatewayFeatures = EnumSet.allOf(GatewayFeature.class);
        this.processingWorkflowBehaviors = EnumSet.noneOf(ProcessingWorkflowBehavior.class);
        this.walletApprovalBehavior = WalletApprovalBehavior.OFFLINE;
        this.noCvmLimit = BigDecimal.ZERO; 
        this.offlineConfigurationBehavior = OfflineConfigurationBehavior.PRESENT; 
        // The one place where this method differs from the field initializers: an empty set
        // instead of null.
        this.updateRequirementComponents = EnumSet.noneOf(AccessoryUpdateRequirementComponent.class);
        this.tippingAccessoryComponentBehavior = TippingAccessoryComponentBehavior.ENTERED;
        this.submitTransactionsBatchBehavior = SubmitTransactionsBatchBehavior.SUCCESS;
        this.synchronizeConfigurationBehavior = SynchronizeConfigurationBehavior.SUCCESS;
        this.dccSelectionBehavior = DccSelectionBehavior.ORIGINAL_SELECTED;
        // Undoes the SUCCESSFUL lookup left by the DCC amount, which clearOverrides and the reset
        // amount do not undo.
        this.dccLookupBehavior = DccLookupBehavior.NOT_SUCCESSFUL;
        
        // These are the same 500 and 700 as the initializers. Apart from the setters, only this
        // method changes the delays.
        this.delayShort                                         = 500;
        this.delayLong                                          = 700;
        
        this.dirty = false;
        
    }

    @Override
    public final long getDelayShort() {
        return delayShort;
    }

    @Override
    public final long getDelayLong() {
        return delayLong;
    }

    @Override
    public final void setDelayShort(long delayShort) {
        // Stores any long as given, including zero or a negative value, with no range check.
        this.delayShort = delayShort;
    }

    @Override
    public final void setDelayLong(long delayLong) {
        this.delayLong = delayLong;
    }

    @Override
    public final TippingAccessoryComponentBehavior getTippingAccessoryComponentBehavior() {
        return tippingAccessoryComponentBehavior;
    }

    @Override
    public final void setTippingAccessoryComponentBehavior(
            TippingAccessoryComponentBehavior tippingAccessoryComponentBehavior) {
        // Every special amount puts this back to ENTERED, and the fallback branch copies it from
        // the base object.
        this.tippingAccessoryComponentBehavior = tippingAccessoryComponentBehavior;
    }

    @Override
    public final AskForConfirmationInteractionComponentBehavior getAskForConfirmationInteractionComponentBehavior() {
        return askForConfirmationInteractionComponentBehavior;
    }

    @Override
    public final void setAskForConfirmationInteractionComponentBehavior(
            AskForConfirmationInteractionComponentBehavior askForConfirmationInteractionComponentBehavior) {
        this.askForConfirmationInteractionComponentBehavior = askForConfirmationInteractionComponentBehavior;
    }

    @Override
    public final AskForNumberInteractionComponentBehavior getAskForNumberInteractionComponentBehavior() {
        return askForNumberInteractionComponentBehavior;
    }

    @Override
    public final void setAskForNumberInteractionComponentBehavior(
            AskForNumberInteractionComponentBehavior askForNumberInteractionComponentBehavior) {
        this.askForNumberInteractionComponentBehavior = askForNumberInteractionComponentBehavior;
    }

    @Override
    public final ReadCardBehavior getReadCardBehaviour() {
        return readCardBehavior;
    }

    @Override
    public final void setReadCardBehavior(ReadCardBehavior readCardBehavior) {
        // Every special amount puts this back to CARD_SWIPED.
        this.readCardBehavior = readCardBehavior;
    }

    @Override
    public final SubmitTransactionsBatchBehavior getSubmitTransactionBehavior() {
        return submitTransactionsBatchBehavior;
    }

    @Override
    public final void setSubmitTransactionsBatchBehavior(
            SubmitTransactionsBatchBehavior submitTransactionsBatchBehavior) {
        this.submitTransactionsBatchBehavior = submitTransactionsBatchBehavior;
    }

    @Override
    public final SynchronizeConfigurationBehavior getSynchronizeConfigurationBehavior() {
        return synchronizeConfigurationBehavior;
    }

    @Override
    public final void setSynchronizeConfigurationBehavior(
            SynchronizeConfigurationBehavior synchronizeConfigurationBehavior) {
        this.synchronizeConfigurationBehavior = synchronizeConfigurationBehavior;
    }

    @Override
    public final EnumSet<GatewayFeature> getSupportedGatewayFeatures() {
        return supportedGatewayFeatures;
    }

    @Override
    public final void setSupportedGatewayFeatures(
            EnumSet<GatewayFeature> supportedGatewayFeatures) {
        // Lasts only until the next non-null applyAmount call, which always replaces it with all
        // features.
        this.supportedGatewayFeatures = supportedGatewayFeatures;
    }

    @Override
    public final EnumSet<ProcessingWorkflowBehavior> getProcessingWorkflowBehaviors() {
        return processingWorkflowBehaviors;
    }

    @Override
    public final void setProcessingWorkflowBehaviors(
            EnumSet<ProcessingWorkflowBehavior> processingWorkflowBehaviors) {
        // Every special amount replaces this with an empty set, and the fallback branch copies it
        // from the base object.
        this.processingWorkflowBehaviors = processingWorkflowBehaviors;
    }

    @Override
    public final void setWalletApprovalBehavior(WalletApprovalBehavior walletApprovalBehavior) {
        this.walletApprovalBehavior = walletApprovalBehavior;
    }
    
    @Override
    public final WalletApprovalBehavior getWalletApprovalBehavior(){
        return this.walletApprovalBehavior;
    }
    
    @Override
    public final void setNoCvmLimit(BigDecimal noCvmLimit) {
        // Accepts null. The next special amount sets it back to zero.
        this.noCvmLimit = noCvmLimit;
    }

    @Override
    public final BigDecimal getNoCvmLimit() {
        return this.noCvmLimit;
    }

    @Override
    public final void setOfflineConfigurationBehavior(OfflineConfigurationBehavior offlineConfigurationBehavior) {
        this.offlineConfigurationBehavior = offlineConfigurationBehavior;
    }
    
    @Override
    public final OfflineConfigurationBehavior getOfflineConfigurationBehavior(){
        return this.offlineConfigurationBehavior;
    }

	@Override
	public final DccSelectionBehavior getDccSelectionBehavior() {
		return this.dccSelectionBehavior;
	}

	@Override
	public final void setDccSelectionBehavior(DccSelectionBehavior dccSelectionBehavior) {
		// Not touched by applyAmount, so the selection stays until this setter or resetToDefaults
		// runs.
		this.dccSelectionBehavior = dccSelectionBehavior;
	}

	@Override
	public final DccLookupBehavior getDccLookupBehavior() {
		return this.dccLookupBehavior;
	}

	@Override
	public final void setDccLookupBehavior(DccLookupBehavior dccLookupBehavior) {
		// The DCC amount in applyAmount also sets SUCCESSFUL here, and a value set here survives
		// every later amount.
		this.dccLookupBehavior = dccLookupBehavior;
	}
    
    @Override
    public final String toString() {
        // Lists fifteen of the fields under labels with an m prefix and, for printer and tipping,
        // the Behaviour spelling. String concatenation prints null as "null", which is what a
        // never-assigned updateRequirementComponents shows.
        return "DefaultMockConfiguration{" +
                "mPaymentAccessoryBehavior=" + paymentAccessoryBehavior +
                ", mPaymentAccessoryOptions=" + paymentAccessoryOptions +
                ", mPaymentAccessorySource=" + paymentAccessorySource +
                ", mGatewayBehavior=" + gatewayBehavior +
                ", mGatewayProvisioningBehavior=" + gatewayProvisioningBehavior +
                ", mGatewayOptions=" + gatewayOptions +
                ", mAccessoryUpdateBehavior=" + updateBehavior +
                ", mPrinterAccessoryComponentBehaviour=" + printerAccessoryComponentBehavior +
                ", mTippingAccessoryComponentBehaviour=" + tippingAccessoryComponentBehavior +
                ", mPaymentDetailsScheme=" + paymentDetailsScheme +
                ", delayShort=" + delayShort +
                ", delayLong=" + delayLong +
                ", mUpdateRequirementComponents=" + updateRequirementComponents +
                ", dccSelectionBehavior=" + dccSelectionBehavior  +
                ", dccLookupBehavior=" + dccLookupBehavior  +
                '}';
    }
}
