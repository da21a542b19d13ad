package io.mpos.mockconfig;

import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.mock.MockConfiguration;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.transactions.TransactionWorkflowType;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * This is a mutable set of behaviours that mock components read. configureForAmount switches them
 * by transaction amount, and the setters switch them directly.
 */
public class DefaultMockConfiguration implements MockConfiguration {
    /**
     * At 12.34 this amount equals none of the test amounts below, so configureForAmount takes the
     * fallback branch for it.
     */
    public final static BigDecimal DEFAULT_AMOUNT = new BigDecimal("12.34");

    // test amounts for mock-configuration
    public final static BigDecimal AMOUNT_APPROVE = new BigDecimal("106");
    public final static BigDecimal AMOUNT_PIN_ASK_OK = new BigDecimal("107.1");
    public final static BigDecimal AMOUNT_ASK_SIGNATURE = new BigDecimal("108.2");
    public final static BigDecimal AMOUNT_DECLINE_OFFLINE = new BigDecimal("109.3");
    public final static BigDecimal AMOUNT_DECLINE_ONLINE = new BigDecimal("110.4");
    public final static BigDecimal AMOUNT_ABORT = new BigDecimal("111.5");
    public final static BigDecimal AMOUNT_ABORT_PIN = new BigDecimal("112.6");
    public final static BigDecimal AMOUNT_MULTIPLE_APPS = new BigDecimal("113.73");
    public final static BigDecimal AMOUNT_GATEWAY_DECLINE = new BigDecimal("114.99");
    public final static BigDecimal AMOUNT_EXECUTE_ERROR = new BigDecimal("119.1");
    /**
     * Because matching uses compareTo, 115, 115.0 and 115.00 all trigger the finalize error.
     */
    public final static BigDecimal AMOUNT_FINALIZE_ERROR = new BigDecimal("115.0");
    public final static BigDecimal AMOUNT_MASTERCARD = new BigDecimal("116.55");
    public final static BigDecimal AMOUNT_INCONCLUSIVE = new BigDecimal("117.7");
    public final static BigDecimal AMOUNT_APPROVE_EARLY = new BigDecimal("102.79");
    public final static BigDecimal AMOUNT_DCC = new BigDecimal("80.23");
    
    //current configuration values
    private PaymentAccessoryBehavior paymentAccessoryBehavior = PaymentAccessoryBehavior.APPROVE;
    /**
     * Through initializer, setters, baseline and copy, this field is never null. A null passed to
     * the setter is replaced with a set holding only NONE.
     */
    private EnumSet<PaymentAccessoryOptions> paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.NONE);
    private EnumSet<PaymentAccessoryExtraFeature> paymentAccessoryExtraFeatures = EnumSet.noneOf(PaymentAccessoryExtraFeature.class);
    private PaymentAccessorySource paymentAccessorySource = PaymentAccessorySource.ICC;
    private GatewayBehavior gatewayBehavior = GatewayBehavior.APPROVE;
    private GatewayProvisioningBehavior gatewayProvisioningBehavior = GatewayProvisioningBehavior.SUCCESS;
    /**
     * This set is never null, for the same reason as paymentAccessoryOptions.
     */
    private EnumSet<GatewayOptions> gatewayOptions = EnumSet.of(GatewayOptions.NONE);
    private EnumSet<PaymentDetailsSource> gatewayProcessingOptionsAllowedSources = EnumSet.allOf(PaymentDetailsSource.class);
    private AccessoryUpdateBehavior updateBehavior = AccessoryUpdateBehavior.NO_UPDATE;
    private AccessoryConnectionBehavior accessoryConnectionBehavior = AccessoryConnectionBehavior.SUCCESS;
    private WhitelistBehavior whitelistBehavior = WhitelistBehavior.INCLUDE_CONNECTED;
    private PrinterAccessoryComponentBehavior printerAccessoryComponentBehavior = PrinterAccessoryComponentBehavior.NORMAL;
    private TippingAccessoryComponentBehavior tippingAccessoryComponentBehavior = TippingAccessoryComponentBehavior.ENTERED;
    private AskForConfirmationInteractionComponentBehavior askForConfirmationBehavior = AskForConfirmationInteractionComponentBehavior.OK_PRESSED;
    private AskForNumberInteractionComponentBehavior askForNumberBehavior = AskForNumberInteractionComponentBehavior.SUCCESS;
    private ReadCardBehavior readCardBehavior = ReadCardBehavior.CARD_SWIPED;
    private SubmitTransactionsBatchBehavior submitTransactionsBatchBehavior = SubmitTransactionsBatchBehavior.SUCCESS;
    private SynchronizeConfigurationBehavior synchronizeConfigurationBehavior = SynchronizeConfigurationBehavior.SUCCESS;
    private OfflineConfigurationBehavior offlineConfigurationBehavior = OfflineConfigurationBehavior.PRESENT;
    private EnumSet<AccessoryComponentType> supportedAccessoryComponentTypes = EnumSet.allOf(AccessoryComponentType.class);
    private EnumSet<GatewayFeature> supportedGatewayFeatures = EnumSet.allOf(GatewayFeature.class);
    private EnumSet<ProcessingWorkflowBehavior> processingWorkflowBehaviors = EnumSet.noneOf(ProcessingWorkflowBehavior.class);
    private WalletApprovalBehavior walletApprovalBehavior = WalletApprovalBehavior.OFFLINE;
    private TransactionWorkflowType workflowTypeForSessionLookups = TransactionWorkflowType.POS;

    private PaymentDetailsScheme paymentDetailsScheme = PaymentDetailsScheme.VISA;

    /**
     * Zero is the starting limit. Both applyDefaultBehaviors and resetToDefaults restore it to
     * zero.
     */
    private BigDecimal noCvmLimit = BigDecimal.ZERO;
    private DccSelectionBehavior dccSelectionBehavior = DccSelectionBehavior.ORIGINAL_SELECTED;
    private DccLookupBehavior dccLookupBehavior = DccLookupBehavior.NOT_SUCCESSFUL;
    private VerificationResultsBehavior verificationResultsBehavior = VerificationResultsBehavior.ALL_MATCH;

    //timing values

    private long delayShort = 500;
    private long delayLong = 700;
    /**
     * This field has no initializer, so it stays null until applyDefaultBehaviors, resetToDefaults,
     * copyFrom or the setter assigns it.
     */
    private EnumSet<AccessoryUpdateRequirementComponent> updateRequirementComponents;
    private boolean accessoryGetsStuckDuringDisplay;

    //instances
    private static DefaultMockConfiguration defaultInstance = new DefaultMockConfiguration();
    /**
     * Static fields are initialised in textual order, so this line must stay below
     * defaultInstance. If it came first, instance would be captured as null.
     */
    private static DefaultMockConfiguration instance = defaultInstance;
    private BarcodeScannerBehavior barcodeScannerBehavior = BarcodeScannerBehavior.SUCCESSFUL_SINGLE_SCAN;
    private AskForCardDataWithParametersBehavior askForCardDataWithParametersBehavior = AskForCardDataWithParametersBehavior.SUCCESS;

    /**
     * Nothing in this class reassigns instance, so this getter returns the same object as
     * getDefaultInstance. Changes made through either reference are visible through both.
     */
    public static MockConfiguration getInstance() {
        return instance;
    }

    public static MockConfiguration getDefaultInstance() {
        return defaultInstance;
    }

    /**
     * Copies flawless accessory settings if a non special amount is selected.
     *
     * @param amount transaction amount; null leaves the configuration unchanged
     */
    public void configureForAmount(BigDecimal amount) {
        if (amount == null) {
            return;
        }

        /*
        * These branches adapt the mock settings for specific amounts
        * to allow the triggering of app-behaviours or decline responses when necessary
        * without changing settings
        * */

        if (amount.compareTo(AMOUNT_APPROVE) == 0) {
            applyDefaultBehaviors();
        } else if (amount.compareTo(AMOUNT_PIN_ASK_OK) == 0) {
            setPinAskOkBehavior();
        } else if (amount.compareTo(AMOUNT_ASK_SIGNATURE) == 0) {
            setAskSignatureBehavior();
        } else if (amount.compareTo(AMOUNT_DECLINE_OFFLINE) == 0) {
            setDeclineOfflineBehavior();
        } else if (amount.compareTo(AMOUNT_DECLINE_ONLINE) == 0) {
            setDeclineOnlineBehavior();
        } else if (amount.compareTo(AMOUNT_ABORT) == 0) {
            setAbortBehavior();
        } else if (amount.compareTo(AMOUNT_ABORT_PIN) == 0) {
            setAbortWithPinBehavior();
        } else if (amount.compareTo(AMOUNT_MULTIPLE_APPS) == 0) {
            setMultipleAppsBehavior();
        } else if (amount.compareTo(AMOUNT_GATEWAY_DECLINE) == 0) {
            setGatewayDeclineBehavior();
        } else if (amount.compareTo(AMOUNT_EXECUTE_ERROR) == 0) {
            setGatewayExecuteErrorBehavior();
        } else if (amount.compareTo(AMOUNT_FINALIZE_ERROR) == 0) {
            setGatewayFinalizeErrorBehavior();
        } else if (amount.compareTo(AMOUNT_MASTERCARD) == 0) {
            setMastercardBehavior();
        } else if (amount.compareTo(AMOUNT_INCONCLUSIVE) == 0) {
            setGatewayInconclusiveBehavior();
        } else if (amount.compareTo(AMOUNT_APPROVE_EARLY) == 0) {
            setGatewayApproveEarlyBehavior();
        } else if (amount.compareTo(AMOUNT_DCC) == 0) {
            setDccSuccessfulBehavior();
        } else {
            // When this runs on the shared default instance, it copies each field onto itself and
            // nothing changes. Any amount that is not a test value, for example DEFAULT_AMOUNT
            // 12.34, therefore keeps whatever the setters last stored.
            copyFrom(defaultInstance); //Extra safety measure - should be no change normally
        }
    }

    /**
     * Each EnumSet is assigned by reference, not copied, so this instance and other share the same
     * set objects afterwards. An in-place add or remove on one is seen by both. Fields not listed
     * here are left as they were, including paymentAccessoryExtraFeatures,
     * gatewayProvisioningBehavior, gatewayProcessingOptionsAllowedSources, walletApprovalBehavior,
     * verificationResultsBehavior, askForCardDataWithParametersBehavior and the delays.
     */
    private void copyFrom(DefaultMockConfiguration other) {
        paymentAccessoryBehavior = other.paymentAccessoryBehavior;
        paymentAccessoryOptions = other.paymentAccessoryOptions;
        paymentAccessorySource = other.paymentAccessorySource;
        paymentDetailsScheme = other.paymentDetailsScheme;
        gatewayBehavior = other.gatewayBehavior;
        gatewayOptions = other.gatewayOptions;
        updateBehavior = other.updateBehavior;
        accessoryConnectionBehavior = other.accessoryConnectionBehavior;
        updateRequirementComponents = other.updateRequirementComponents;
        tippingAccessoryComponentBehavior = other.tippingAccessoryComponentBehavior;
        printerAccessoryComponentBehavior = other.printerAccessoryComponentBehavior;
        askForConfirmationBehavior = other.askForConfirmationBehavior;
        askForNumberBehavior = other.askForNumberBehavior;
        readCardBehavior = other.readCardBehavior;
        submitTransactionsBatchBehavior = other.submitTransactionsBatchBehavior;
        synchronizeConfigurationBehavior = other.synchronizeConfigurationBehavior;
        offlineConfigurationBehavior = other.offlineConfigurationBehavior;
        supportedAccessoryComponentTypes = other.supportedAccessoryComponentTypes;
        whitelistBehavior = other.whitelistBehavior;
        supportedGatewayFeatures = EnumSet.allOf(GatewayFeature.class);
        processingWorkflowBehaviors = other.processingWorkflowBehaviors;
        noCvmLimit = other.noCvmLimit;
        dccLookupBehavior = other.dccLookupBehavior;
        dccSelectionBehavior = other.dccSelectionBehavior;
        barcodeScannerBehavior = other.barcodeScannerBehavior;
        workflowTypeForSessionLookups = other.workflowTypeForSessionLookups;
    }

    /**
     * This is the baseline that every amount-specific variant starts from. It builds fresh EnumSet
     * instances, so later in-place changes do not reach another instance. The values match the
     * field initializers, with one exception: updateRequirementComponents becomes an empty set
     * here, while its initial value is null. A changed default therefore has to be edited in the
     * initializer and here as well. Walletapproval, extra features, provisioning, allowed sources,
     * verification results, card-data parameters and the delays are not touched.
     */
    private void applyDefaultBehaviors() {
        paymentAccessoryBehavior = PaymentAccessoryBehavior.APPROVE;
        paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.NONE);
        paymentAccessorySource = PaymentAccessorySource.ICC;
        paymentDetailsScheme = PaymentDetailsScheme.VISA;
        gatewayBehavior = GatewayBehavior.APPROVE;
        gatewayOptions = EnumSet.of(GatewayOptions.NONE);
        updateBehavior = AccessoryUpdateBehavior.NO_UPDATE;
        accessoryConnectionBehavior = AccessoryConnectionBehavior.SUCCESS;
        updateRequirementComponents = EnumSet.noneOf(AccessoryUpdateRequirementComponent.class);
        tippingAccessoryComponentBehavior = TippingAccessoryComponentBehavior.ENTERED;
        printerAccessoryComponentBehavior = PrinterAccessoryComponentBehavior.NORMAL;
        askForConfirmationBehavior = AskForConfirmationInteractionComponentBehavior.OK_PRESSED;
        askForNumberBehavior = AskForNumberInteractionComponentBehavior.SUCCESS;
        readCardBehavior = ReadCardBehavior.CARD_SWIPED;
        submitTransactionsBatchBehavior = SubmitTransactionsBatchBehavior.SUCCESS;
        synchronizeConfigurationBehavior = SynchronizeConfigurationBehavior.SUCCESS;
        offlineConfigurationBehavior = OfflineConfigurationBehavior.PRESENT;
        supportedAccessoryComponentTypes = EnumSet.allOf(AccessoryComponentType.class);
        whitelistBehavior = WhitelistBehavior.INCLUDE_CONNECTED;
        supportedGatewayFeatures = EnumSet.allOf(GatewayFeature.class);
        processingWorkflowBehaviors = EnumSet.noneOf(ProcessingWorkflowBehavior.class);
        noCvmLimit = BigDecimal.ZERO;
        dccSelectionBehavior = DccSelectionBehavior.ORIGINAL_SELECTED;
        dccLookupBehavior = DccLookupBehavior.NOT_SUCCESSFUL;
        barcodeScannerBehavior = BarcodeScannerBehavior.SUCCESSFUL_SINGLE_SCAN;
        workflowTypeForSessionLookups = TransactionWorkflowType.POS;
    }

    /**
     * Following methods are used to change the mock configuration according to amounts
     * which are handled specifically
     */
    private void setPinAskOkBehavior() {
        applyDefaultBehaviors();
        paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.PIN_ASK_OK);
    }

    private void setAskSignatureBehavior() {
        applyDefaultBehaviors();
        paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.ASK_SIGNATURE);
    }

    private void setDeclineOfflineBehavior() {
        applyDefaultBehaviors();
        paymentAccessoryBehavior = PaymentAccessoryBehavior.DECLINE_OFFLINE;
    }

    private void setDeclineOnlineBehavior() {
        applyDefaultBehaviors();
        paymentAccessoryBehavior = PaymentAccessoryBehavior.DECLINE_ONLINE;
    }

    private void setAbortBehavior() {
        applyDefaultBehaviors();
        paymentAccessoryBehavior = PaymentAccessoryBehavior.ABORT;
    }

    /**
     * This is the only variant that changes two accessory fields at once: PIN entry is requested
     * and the payment is then aborted.
     */
    private void setAbortWithPinBehavior() {
        applyDefaultBehaviors();
        paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.PIN_ASK_OK);
        paymentAccessoryBehavior = PaymentAccessoryBehavior.ABORT;
    }

    private void setMultipleAppsBehavior() {
        applyDefaultBehaviors();
        paymentAccessorySource = PaymentAccessorySource.ICC_WITH_MULTIPLE_APPS;
    }

    private void setGatewayDeclineBehavior() {
        applyDefaultBehaviors();
        gatewayBehavior = GatewayBehavior.DECLINE;
    }

    private void setGatewayExecuteErrorBehavior() {
        applyDefaultBehaviors();
        gatewayBehavior = GatewayBehavior.ERROR_DURING_EXECUTE;
    }

    private void setGatewayFinalizeErrorBehavior() {
        applyDefaultBehaviors();
        gatewayBehavior = GatewayBehavior.ERROR_DURING_FINALIZE_OR_VOID;
    }

    /**
     * The scheme and the gateway options change together. gatewayOptions is replaced with a set
     * holding only REQUIRE_IDENTIFICATION, so NONE is dropped rather than added to.
     */
    private void setMastercardBehavior() {
        applyDefaultBehaviors();
        paymentDetailsScheme = PaymentDetailsScheme.MASTERCARD;
        gatewayOptions = EnumSet.of(GatewayOptions.REQUIRE_IDENTIFICATION);
    }

    private void setGatewayInconclusiveBehavior() {
        applyDefaultBehaviors();
        gatewayBehavior = GatewayBehavior.INCONCLUSIVE_DURING_FINALIZE_OR_VOID;
    }

    private void setGatewayApproveEarlyBehavior() {
        applyDefaultBehaviors();
        gatewayBehavior = GatewayBehavior.APPROVE_EARLY;
    }

    /**
     * gatewayOptions is replaced with a set holding only DCC_SUPPORTED. dccSelectionBehavior stays
     * at the baseline ORIGINAL_SELECTED.
     */
    private void setDccSuccessfulBehavior() {
        applyDefaultBehaviors();
        gatewayOptions = EnumSet.of(GatewayOptions.DCC_SUPPORTED);
        dccLookupBehavior = DccLookupBehavior.SUCCESSFUL;
    }

    @Override
    public PaymentAccessoryBehavior getPaymentAccessoryBehavior() {
        return paymentAccessoryBehavior;
    }

    @Override
    public void setPaymentAccessoryBehavior(PaymentAccessoryBehavior paymentAccessoryBehavior) {
        this.paymentAccessoryBehavior = paymentAccessoryBehavior;
    }

    @Override
    public EnumSet<PaymentAccessoryOptions> getPaymentAccessoryOptions() {
        // This returns the stored set itself. A caller that modifies it changes the live
        // configuration, and with it any instance that shares the set through copyFrom.
        return paymentAccessoryOptions;
    }

    @Override
    public void setPaymentAccessoryOptions(EnumSet<PaymentAccessoryOptions> paymentAccessoryOptions) {
        // The null guard keeps getPaymentAccessoryOptions from ever returning null. A non-null set
        // is stored as given, not copied.
        if (paymentAccessoryOptions == null) {
            this.paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.NONE);
        } else {
            this.paymentAccessoryOptions = paymentAccessoryOptions;
        }
    }

    @Override
    public EnumSet<PaymentAccessoryExtraFeature> getPaymentAccessoryExtraFeatures() {
        return paymentAccessoryExtraFeatures;
    }

    @Override
    public void setPaymentAccessoryExtraFeatures(EnumSet<PaymentAccessoryExtraFeature> paymentAccessoryExtraFeatures) {
        this.paymentAccessoryExtraFeatures = paymentAccessoryExtraFeatures;
    }

    @Override
    public PaymentAccessorySource getPaymentAccessorySource() {
        return paymentAccessorySource;
    }

    @Override
    public void setPaymentAccessorySource(PaymentAccessorySource paymentAccessorySource) {
        this.paymentAccessorySource = paymentAccessorySource;
    }

    @Override
    public GatewayBehavior getGatewayBehavior() {
        return gatewayBehavior;
    }

    @Override
    public void setGatewayBehavior(GatewayBehavior gatewayBehavior) {
        this.gatewayBehavior = gatewayBehavior;
    }

    @Override
    public GatewayProvisioningBehavior getGatewayProvisioningBehavior() {
        return gatewayProvisioningBehavior;
    }

    @Override
    public void setGatewayProvisioningBehavior(GatewayProvisioningBehavior gatewayProvisioningBehavior) {
        this.gatewayProvisioningBehavior = gatewayProvisioningBehavior;
    }

    @Override
    public EnumSet<GatewayOptions> getGatewayOptions() {
        return gatewayOptions;
    }

    @Override
    public void setGatewayOptions(EnumSet<GatewayOptions> gatewayOptions) {
        //prevent NPEs, set to NONE instead
        if (gatewayOptions == null) {
            this.gatewayOptions = EnumSet.of(GatewayOptions.NONE);
        } else {
            this.gatewayOptions = gatewayOptions;
        }
    }

    @Override
    public EnumSet<PaymentDetailsSource> getGatewayProcessingOptionsAllowedSources() {
        return gatewayProcessingOptionsAllowedSources;
    }

    @Override
    public void setGatewayProcessingOptionsAllowedSources(EnumSet<PaymentDetailsSource> gatewayProcessingOptionsAllowedSources) {
        this.gatewayProcessingOptionsAllowedSources = gatewayProcessingOptionsAllowedSources;
    }

    @Override
    public AccessoryUpdateBehavior getUpdateBehavior() {
        return updateBehavior;
    }

    @Override
    public void setUpdateBehavior(AccessoryUpdateBehavior updateBehavior) {
        this.updateBehavior = updateBehavior;
    }

    @Override
    public AccessoryConnectionBehavior getAccessoryConnectionBehavior() {
        return accessoryConnectionBehavior;
    }

    @Override
    public void setAccessoryConnectionBehavior(AccessoryConnectionBehavior accessoryConnectionBehavior) {
        this.accessoryConnectionBehavior = accessoryConnectionBehavior;
    }

    @Override
    public WhitelistBehavior getWhitelistBehavior() {
        return whitelistBehavior;
    }

    @Override
    public void setWhitelistBehavior(WhitelistBehavior behavior) {
        whitelistBehavior = behavior;
    }

    @Override
    public PaymentDetailsScheme getPaymentDetailsScheme() {
        return paymentDetailsScheme;
    }

    @Override
    public void setPaymentDetailsScheme(PaymentDetailsScheme paymentDetailsScheme) {
        this.paymentDetailsScheme = paymentDetailsScheme;
    }

    @Override
    public PrinterAccessoryComponentBehavior getPrinterAccessoryComponentBehavior() {
        return printerAccessoryComponentBehavior;
    }

    @Override
    public void setPrinterAccessoryComponentBehavior(PrinterAccessoryComponentBehavior printerAccessoryComponentBehavior) {
        this.printerAccessoryComponentBehavior = printerAccessoryComponentBehavior;
    }

    @Override
    public EnumSet<AccessoryUpdateRequirementComponent> getUpdateRequirementComponents() {
        return updateRequirementComponents;
    }

    @Override
    public void setUpdateRequirementComponents(EnumSet<AccessoryUpdateRequirementComponent> updateRequirementComponents) {
        this.updateRequirementComponents = updateRequirementComponents;
    }

    @Override
    public EnumSet<AccessoryComponentType> getSupportedAccessoryComponentTypes() {
        return supportedAccessoryComponentTypes;
    }

    @Override
    public void setSupportedAccessoryComponentTypes(EnumSet<AccessoryComponentType> supportedAccessoryComponentTypes) {
        this.supportedAccessoryComponentTypes = supportedAccessoryComponentTypes;
    }

    @Override
    public void resetToDefaults() {
        // mock accessory
        paymentAccessoryBehavior = PaymentAccessoryBehavior.APPROVE;
        paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.NONE);
        paymentAccessoryExtraFeatures = EnumSet.noneOf(PaymentAccessoryExtraFeature.class);
        paymentAccessorySource = PaymentAccessorySource.ICC;

        // mock gateway
        gatewayBehavior = GatewayBehavior.APPROVE;
        gatewayProvisioningBehavior = GatewayProvisioningBehavior.SUCCESS;
        gatewayOptions = EnumSet.of(GatewayOptions.NONE);
        gatewayProcessingOptionsAllowedSources = EnumSet.allOf(PaymentDetailsSource.class);

        // mock accessory
        updateBehavior = AccessoryUpdateBehavior.NO_UPDATE;
        accessoryConnectionBehavior = AccessoryConnectionBehavior.SUCCESS;
        printerAccessoryComponentBehavior = PrinterAccessoryComponentBehavior.NORMAL;
        askForConfirmationBehavior = AskForConfirmationInteractionComponentBehavior.OK_PRESSED;
        askForNumberBehavior = AskForNumberInteractionComponentBehavior.SUCCESS;
        readCardBehavior = ReadCardBehavior.CARD_SWIPED;
        supportedAccessoryComponentTypes = EnumSet.allOf(AccessoryComponentType.class);

        //mock transaction
        paymentDetailsScheme = PaymentDetailsScheme.VISA;

        //mock terminal
        whitelistBehavior = WhitelistBehavior.INCLUDE_CONNECTED;

        supportedGatewayFeatures = EnumSet.allOf(GatewayFeature.class);
        processingWorkflowBehaviors = EnumSet.noneOf(ProcessingWorkflowBehavior.class);
        walletApprovalBehavior = WalletApprovalBehavior.OFFLINE;
        noCvmLimit = BigDecimal.ZERO;
        offlineConfigurationBehavior = OfflineConfigurationBehavior.PRESENT;
        updateRequirementComponents = EnumSet.noneOf(AccessoryUpdateRequirementComponent.class);
        tippingAccessoryComponentBehavior = TippingAccessoryComponentBehavior.ENTERED;
        submitTransactionsBatchBehavior = SubmitTransactionsBatchBehavior.SUCCESS;
        synchronizeConfigurationBehavior = SynchronizeConfigurationBehavior.SUCCESS;
        dccSelectionBehavior = DccSelectionBehavior.ORIGINAL_SELECTED;
        dccLookupBehavior = DccLookupBehavior.NOT_SUCCESSFUL;
        // These values match the field initializers, 500 and 700.
        delayShort = 500;
        delayLong = 700;
        accessoryGetsStuckDuringDisplay = false;
        barcodeScannerBehavior = BarcodeScannerBehavior.SUCCESSFUL_SINGLE_SCAN;
        workflowTypeForSessionLookups = TransactionWorkflowType.UNKNOWN;
    }

    @Override
    public long getDelayShort() {
        return delayShort;
    }

    @Override
    public long getDelayLong() {
        return delayLong;
    }

    @Override
    public void setDelayShort(long delay) {
        this.delayShort = delay;
    }

    @Override
    public void setDelayLong(long delay) {
        this.delayLong = delay;
    }

    @Override
    public TippingAccessoryComponentBehavior getTippingAccessoryComponentBehavior() {
        return tippingAccessoryComponentBehavior;
    }

    @Override
    public void setTippingAccessoryComponentBehavior(TippingAccessoryComponentBehavior tippingAccessoryComponentBehavior) {
        this.tippingAccessoryComponentBehavior = tippingAccessoryComponentBehavior;
    }

    @Override
    public AskForConfirmationInteractionComponentBehavior getAskForConfirmationInteractionComponentBehavior() {
        return askForConfirmationBehavior;
    }

    @Override
    public void setAskForConfirmationInteractionComponentBehavior(AskForConfirmationInteractionComponentBehavior askForConfirmationBehavior) {
        this.askForConfirmationBehavior = askForConfirmationBehavior;
    }

    @Override
    public AskForNumberInteractionComponentBehavior getAskForNumberInteractionComponentBehavior() {
        return askForNumberBehavior;
    }

    @Override
    public void setAskForNumberInteractionComponentBehavior(AskForNumberInteractionComponentBehavior askForNumberBehavior) {
        this.askForNumberBehavior = askForNumberBehavior;
    }

    @Override
    public ReadCardBehavior getReadCardBehaviour() {
        return readCardBehavior;
    }

    @Override
    public void setReadCardBehavior(ReadCardBehavior readCardBehavior) {
        this.readCardBehavior = readCardBehavior;
    }

    @Override
    public SubmitTransactionsBatchBehavior getSubmitTransactionBehavior() {
        return submitTransactionsBatchBehavior;
    }

    @Override
    public void setSubmitTransactionsBatchBehavior(SubmitTransactionsBatchBehavior submitTransactionsBatchBehavior) {
        this.submitTransactionsBatchBehavior = submitTransactionsBatchBehavior;
    }

    @Override
    public SynchronizeConfigurationBehavior getSynchronizeConfigurationBehavior() {
        return synchronizeConfigurationBehavior;
    }

    @Override
    public void setSynchronizeConfigurationBehavior(SynchronizeConfigurationBehavior synchronizeConfigurationBehavior) {
        this.synchronizeConfigurationBehavior = synchronizeConfigurationBehavior;
    }

    @Override
    public EnumSet<GatewayFeature> getSupportedGatewayFeatures() {
        return supportedGatewayFeatures;
    }

    @Override
    public void setSupportedGatewayFeatures(EnumSet<GatewayFeature> supportedGatewayFeatures) {
        this.supportedGatewayFeatures = supportedGatewayFeatures;
    }

    @Override
    public EnumSet<ProcessingWorkflowBehavior> getProcessingWorkflowBehaviors() {
        return processingWorkflowBehaviors;
    }

    @Override
    public void setProcessingWorkflowBehaviors(EnumSet<ProcessingWorkflowBehavior> processingWorkflowBehaviors) {
        this.processingWorkflowBehaviors = processingWorkflowBehaviors;
    }

    @Override
    public void setWalletApprovalBehavior(WalletApprovalBehavior walletApprovalBehavior) {
        this.walletApprovalBehavior = walletApprovalBehavior;
    }

    @Override
    public WalletApprovalBehavior getWalletApprovalBehavior() {
       return walletApprovalBehavior;
    }

    @Override
    public void setNoCvmLimit(BigDecimal noCvmLimit) {
        this.noCvmLimit = noCvmLimit;
    }

    @Override
    public BigDecimal getNoCvmLimit() {
        return noCvmLimit;
    }

    @Override
    public void setOfflineConfigurationBehavior(OfflineConfigurationBehavior offlineConfigurationBehavior) {
        this.offlineConfigurationBehavior = offlineConfigurationBehavior;
    }

    @Override
    public OfflineConfigurationBehavior getOfflineConfigurationBehavior() {
        return offlineConfigurationBehavior;
    }

    @Override
    public DccSelectionBehavior getDccSelectionBehavior() {
        return dccSelectionBehavior;
    }

    @Override
    public void setDccSelectionBehavior(DccSelectionBehavior dccSelectionBehavior) {
        this.dccSelectionBehavior = dccSelectionBehavior;
    }

    @Override
    public DccLookupBehavior getDccLookupBehavior() {
        return dccLookupBehavior;
    }

    @Override
    public void setDccLookupBehavior(DccLookupBehavior dccLookupBehavior) {
        this.dccLookupBehavior = dccLookupBehavior;
    }

    public BarcodeScannerBehavior getBarcodeScannerBehavior() {
        return barcodeScannerBehavior;
    }

    public void setBarcodeScannerBehavior(BarcodeScannerBehavior barcodeScannerBehavior) {
        this.barcodeScannerBehavior = barcodeScannerBehavior;
    }

    public boolean getAccessoryGetsStuckDuringDisplay() {
        return accessoryGetsStuckDuringDisplay;
    }

    public AskForCardDataWithParametersBehavior getAskForCardDataWithParametersBehavior() {
        return askForCardDataWithParametersBehavior;
    }

    public void setAskForCardDataWithParametersBehavior(
            AskForCardDataWithParametersBehavior askForCardDataWithParametersBehavior) {
        this.askForCardDataWithParametersBehavior = askForCardDataWithParametersBehavior;
    }

    public VerificationResultsBehavior getVerificationResultsBehavior() {
        return verificationResultsBehavior;
    }

    public void setVerificationResultsBehavior(VerificationResultsBehavior verificationResultsBehavior) {
        this.verificationResultsBehavior = verificationResultsBehavior;
    }

    public TransactionWorkflowType getWorkflowTypeForSessionLookups() {
        return workflowTypeForSessionLookups;
    }

    public void setWorkflowTypeForSessionLookups(TransactionWorkflowType type) {
        this.workflowTypeForSessionLookups = type;
    }

    @Override
    public String toString() {
        return "DefaultMockConfiguration{" +
                "mPaymentAccessoryBehavior=" + paymentAccessoryBehavior +
                ", mPaymentAccessoryOptions=" + paymentAccessoryOptions +
                ", mPaymentAccessoryExtraFeatures=" + paymentAccessoryExtraFeatures +
                ", mPaymentAccessorySource=" + paymentAccessorySource +
                ", mGatewayBehavior=" + gatewayBehavior +
                ", mGatewayProvisioningBehavior=" + gatewayProvisioningBehavior +
                ", mGatewayOptions=" + gatewayOptions +
                ", mGatewayProcessingOptionsAllowedSources=" + gatewayProcessingOptionsAllowedSources +
                ", mAccessoryUpdateBehavior=" + updateBehavior +
                ", mAccessoryConnectionBehavior=" + accessoryConnectionBehavior +
                ", mWhitelistBehavior=" + whitelistBehavior +
                ", mPrinterAccessoryComponentBehavior=" + printerAccessoryComponentBehavior +
                ", mTippingAccessoryComponentBehavior=" + tippingAccessoryComponentBehavior +
                ", mAskForConfirmationBehavior=" + askForConfirmationBehavior +
                ", mAskForNumberBehavior=" + askForNumberBehavior +
                ", mReadCardBehavior=" + readCardBehavior +
                ", mSubmitTransactionsBatchBehavior=" + submitTransactionsBatchBehavior +
                ", mSynchronizeConfigurationBehavior=" + synchronizeConfigurationBehavior +
                ", mOfflineConfigurationBehavior=" + offlineConfigurationBehavior +
                ", mSupportedAccessoryComponentTypes=" + supportedAccessoryComponentTypes +
                ", mSupportedGatewayFeatures=" + supportedGatewayFeatures +
                ", mProcessingWorkflowBehaviors=" + processingWorkflowBehaviors +
                ", mWalletApprovalBehavior=" + walletApprovalBehavior +
                ", mPaymentDetailsScheme=" + paymentDetailsScheme +
                ", mNoCvmLimit=" + noCvmLimit +
                ", mDccSelectionBehavior=" + dccSelectionBehavior +
                ", mDccLookupBehavior=" + dccLookupBehavior +
                ", delayShort=" + delayShort +
                ", delayLong=" + delayLong +
                ", mUpdateRequirementComponents=" + updateRequirementComponents +
                ", mAccessoryGetsStuckDuringDisplay=" + accessoryGetsStuckDuringDisplay +
                ", mBarcodeScannerBehavior=" + barcodeScannerBehavior +
                ", mAskForCardDataWithParametersBehavior=" + askForCardDataWithParametersBehavior +
                ", mVerificationResultsBehavior" + verificationResultsBehavior +
                ", mWorkflowTypeForSessionLookups" + workflowTypeForSessionLookups +
                '}';
    }
}
