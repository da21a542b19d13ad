/*
 * Holds one mutable set of mock behaviors for the payment accessory, the gateway, the interaction
 * components and the delays, and lets a caller switch that set by transaction amount. A single
 * static instance is created when the class loads, and getInstance, getSharedInstance and
 * getCurrent all return it; the plain getters and setters read and write its fields directly.
 * configureForAmount maps each special amount to a private preset, which first calls
 * resetBehaviors to restore a base line and then overrides a few fields; any other non-null amount
 * copies the amount-dependent fields from the shared instance through copyFrom.
 * configureForGiftCard can run afterwards and replace that result with an early-approving
 * ValueLink magstripe preset. resetToDefaults puts every field back to the value a new object
 * starts with, which is a wider reset than resetBehaviors.
 */
package io.mpos.mock.defaults;

import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.mock.MockConfiguration;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.transactions.TransactionWorkflowType;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * MockConfiguration default.
 *
 * <p>
 *     This implementation combines static behavior configuration and special
 *     amount configurations dependant on amount values.
 */
public class DefaultMockConfiguration implements MockConfiguration {

    // special amounts
    public static final BigDecimal sampleAmount12_34 = new BigDecimal("12.34");
    /**
     * The mock backend's name for the amount with no special behavior.
     */
    public static final BigDecimal SAMPLE_AMOUNT = sampleAmount12_34;
    /**
     * configureForAmount compares this amount with compareTo, so 106, 106.0 and 106.00 all select
     * the base line. The 12.34 sample above matches no branch there, so it takes the final branch
     * and copies the shared instance's behaviors.
     */
    public static final BigDecimal sampleAmount106 = new BigDecimal("106"); // base behaviors

    /**
     * This amount and every one after it are matched with BigDecimal.equals, which also compares
     * scale: 107.1 matches, but 107.10 does not and falls through to copying the shared instance.
     */
    public static final BigDecimal sampleAmount107_1 = new BigDecimal("107.1"); // PIN_ASK_OK option
    public static final BigDecimal sampleAmount108_2 = new BigDecimal("108.2"); // ASK_SIGNATURE option
    public static final BigDecimal sampleAmount109_3 = new BigDecimal("109.3"); // accessory declines offline
    public static final BigDecimal sampleAmount110_4 = new BigDecimal("110.4"); // accessory declines online
    /**
     * configureForGiftCard leaves this amount and 9.99 alone, so a gift card operation keeps the
     * ValueLink decline or abort set for them.
     */
    public static final BigDecimal sampleAmount73_55 = new BigDecimal("73.55"); // ValueLink magstripe, gateway declines
    public static final BigDecimal sampleAmount111_5 = new BigDecimal("111.5"); // accessory aborts
    public static final BigDecimal sampleAmount9_99 = new BigDecimal("9.99"); // ValueLink magstripe, accessory aborts
    public static final BigDecimal sampleAmount112_6 = new BigDecimal("112.6"); // PIN_ASK_OK option, accessory aborts
    public static final BigDecimal sampleAmount113_73 = new BigDecimal("113.73"); // ICC with multiple apps
    public static final BigDecimal sampleAmount114_99 = new BigDecimal("114.99"); // gateway declines
    public static final BigDecimal sampleAmount114_98 = new BigDecimal("114.98"); // verification failed, no data matches
    public static final BigDecimal sampleAmount119_1 = new BigDecimal("119.1"); // gateway error during execute
    /**
     * The single decimal is part of the match, so an amount of 115 or 115.00 does not select this
     * preset.
     */
    public static final BigDecimal sampleAmount115_0 = new BigDecimal("115.0"); // gateway error during finalize or void
    public static final BigDecimal sampleAmount116_55 = new BigDecimal("116.55"); // Mastercard, identification required

    public static final BigDecimal sampleAmount114_62 = new BigDecimal("114.62"); // ValueLink magstripe, gateway approves early
    public static final BigDecimal sampleAmount117_7 = new BigDecimal("117.7"); // gateway inconclusive during finalize or void
    /**
     * Unlike 114.62, this keeps the Visa ICC base card and changes only the gateway behavior to
     * APPROVE_EARLY.
     */
    public static final BigDecimal sampleAmount102_79 = new BigDecimal("102.79"); // early approve only
    public static final BigDecimal sampleAmount80_23 = new BigDecimal("80.23"); // DCC available
    public static final BigDecimal sampleAmount20_45 = new BigDecimal("20.45"); // gateway approves partially

    // delay
    private long delayShort = 500;
    /**
     * resetToDefaults restores 500 and 700, while resetBehaviors and copyFrom leave both delays as
     * they were set.
     */
    private long delayLong = 700;

    /**
     * Starts false; isEnabled and isAccessoryGetsStuckDuringDisplay both read it, resetToDefaults
     * clears it, and resetBehaviors and copyFrom leave it unchanged.
     */
    private boolean accessoryGetsStuckDuringDisplay;


    /**
     * Returns the one shared object; getSharedInstance and getCurrent return the same reference,
     * so a change made through any of them is seen through all three.
     */
    public static MockConfiguration getInstance() {
        // The field is set during class initialization, before a caller outside the class can
        // reach this method, so the result is not null.
        return instance;
    }

    public static MockConfiguration getSharedInstance() {
        return instance;
    }

    /**
     * The name the 002 mock accessory and components read the shared instance under.
     */
    public static MockConfiguration getCurrent() {
        return instance;
    }

    /**
     * The 002 mock accessory's name for the stuck-display setting: while it is true, display calls
     * never return.
     */
    public boolean isEnabled() {
        return accessoryGetsStuckDuringDisplay;
    }

    /**
     * Declared after the amount constants, so it is built once those exist; configureForAmount
     * copies from it when an amount has no preset, which makes it the fallback template for every
     * other instance.
     */
    private static DefaultMockConfiguration instance = new DefaultMockConfiguration();

    /**
     * Each field from here down starts at the value that resetToDefaults assigns, so a new object
     * and a reset one hold the same settings.
     */
    private MockConfiguration.PaymentAccessoryBehavior paymentAccessoryBehavior = PaymentAccessoryBehavior.APPROVE;
    /**
     * Holds NONE instead of an empty set when no option is chosen; setPaymentAccessoryOptions
     * keeps that rule by turning null into NONE.
     */
    private EnumSet<PaymentAccessoryOptions> paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.NONE);
    private EnumSet<PaymentAccessoryExtraFeature> paymentAccessoryExtraFeatures = EnumSet.noneOf(PaymentAccessoryExtraFeature.class);
    private PaymentAccessorySource paymentAccessorySource = PaymentAccessorySource.ICC;
    private GatewayBehavior gatewayBehavior = GatewayBehavior.APPROVE;
    private GatewayProvisioningBehavior gatewayProvisioningBehavior = GatewayProvisioningBehavior.SUCCESS;
    private EnumSet<GatewayOptions> gatewayOptions = EnumSet.of(GatewayOptions.NONE);
    /**
     * Starts with every payment details source; neither resetBehaviors nor copyFrom touches it, so
     * only its setter and resetToDefaults change it.
     */
    private EnumSet<PaymentDetailsSource> gatewayProcessingOptionsAllowedSources = EnumSet.allOf(PaymentDetailsSource.class);
    private AccessoryUpdateBehavior accessoryUpdateBehavior = AccessoryUpdateBehavior.NO_UPDATE;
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
    /**
     * Backs both the alternative payment accessors and the wallet approval accessors, which
     * convert to and from this enum by constant name.
     */
    private MockConfiguration.AlternativePaymentApprovalBehavior alternativePaymentApprovalBehavior = MockConfiguration.AlternativePaymentApprovalBehavior.OFFLINE;
    private TransactionWorkflowType workflowTypeForSessionLookups = TransactionWorkflowType.POS;
    private PaymentDetailsScheme paymentDetailsScheme = PaymentDetailsScheme.VISA;
    /**
     * Starts at zero; copyFrom shares the BigDecimal reference, which needs no copy because
     * BigDecimal is immutable.
     */
    private BigDecimal noCvmLimit = BigDecimal.ZERO;
    private DccSelectionBehavior dccSelectionBehavior = DccSelectionBehavior.ORIGINAL_SELECTED;
    private DccLookupBehavior dccLookupBehavior = DccLookupBehavior.NOT_SUCCESSFUL;
    private VerificationResultsBehavior verificationResultsBehavior = VerificationResultsBehavior.ALL_MATCH;

    private BarcodeScannerBehavior barcodeScannerBehavior = BarcodeScannerBehavior.SUCCESSFUL_SINGLE_SCAN;
    private AskForCardDataWithParametersBehavior askForCardDataWithParametersBehavior = AskForCardDataWithParametersBehavior.SUCCESS;
    /**
     * Null here and after resetToDefaults, but an empty set after resetBehaviors, so readers of
     * getUpdateRequirementComponents see either null or empty when nothing is required.
     */
    private EnumSet<AccessoryUpdateRequirementComponent> updateRequirementComponents = null;


    @Override
    public MockConfiguration.PaymentAccessoryBehavior getPaymentAccessoryBehavior(){
        return paymentAccessoryBehavior;
    }

    @Override
    public void setPaymentAccessoryBehavior(PaymentAccessoryBehavior behavior) {
        paymentAccessoryBehavior = behavior;
    }

     @Override
    public EnumSet<PaymentAccessoryOptions> getPaymentAccessoryOptions(){
        // Returns the stored set itself, not a copy, so adding to the returned set changes this
        // configuration directly.
        return paymentAccessoryOptions;
    }

    @Override
    public void setPaymentAccessoryOptions(EnumSet<PaymentAccessoryOptions> options) {
        // A null argument becomes the NONE-only set, and the presets and copyFrom only ever assign
        // non-null sets here, so this getter never returns null; an empty set, in contrast, is
        // stored as given.
        if (options == null) {
            paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.NONE);
        } else {
            paymentAccessoryOptions = options;
        }
    }

    @Override
    public EnumSet<PaymentAccessoryExtraFeature> getPaymentAccessoryExtraFeatures() {
        return paymentAccessoryExtraFeatures;
    }

    @Override
    public void setPaymentAccessoryExtraFeatures(EnumSet<PaymentAccessoryExtraFeature> features) {
        // Unlike the options setter, this stores null as given.
        paymentAccessoryExtraFeatures = features;
    }

    @Override
    public PaymentAccessorySource getPaymentAccessorySource(){
        return paymentAccessorySource;
    }

    @Override
    public void setPaymentAccessorySource(PaymentAccessorySource source) {
        paymentAccessorySource = source;
    }

    @Override
    public GatewayBehavior getGatewayBehavior(){
        return gatewayBehavior;
    }

    @Override
    public void setGatewayBehavior(GatewayBehavior behavior) {
        gatewayBehavior = behavior;
    }

    @Override
    public GatewayProvisioningBehavior getGatewayProvisioningBehavior() {
        return gatewayProvisioningBehavior;
    }

    @Override
    public void setGatewayProvisioningBehavior(GatewayProvisioningBehavior behavior) {
        gatewayProvisioningBehavior = behavior;
    }

    @Override
    public EnumSet<GatewayOptions> getGatewayOptions(){
        return gatewayOptions;
    }

    @Override
    public void setGatewayOptions(EnumSet<GatewayOptions> set) {
        if (set == null) {
            // Same rule as the payment accessory options: null becomes NONE only, while an empty
            // set is kept as passed.
            gatewayOptions = EnumSet.of(GatewayOptions.NONE);
        } else {
            gatewayOptions = set;
        }
    }


    @Override
    public EnumSet<PaymentDetailsSource> getGatewayProcessingOptionsAllowedSources() {
       return gatewayProcessingOptionsAllowedSources;
    }

    @Override
    public void setGatewayProcessingOptionsAllowedSources(EnumSet<PaymentDetailsSource> set) {
       // Stores the set as given, null included; the default holds every source.
       gatewayProcessingOptionsAllowedSources = set;
    }

    @Override
    public AccessoryUpdateBehavior getUpdateBehavior() {
        return accessoryUpdateBehavior;
    }

    @Override
    public void setUpdateBehavior(AccessoryUpdateBehavior behavior) {
        this.accessoryUpdateBehavior = behavior;
    }

    @Override
    public AccessoryConnectionBehavior getAccessoryConnectionBehavior() {
        return accessoryConnectionBehavior;
    }

    @Override
    public void setAccessoryConnectionBehavior(AccessoryConnectionBehavior behavior) {
        this.accessoryConnectionBehavior = behavior;
    }

    @Override
    public WhitelistBehavior getWhitelistBehavior() {
        return whitelistBehavior;
    }

    @Override
    public void setWhitelistBehavior(WhitelistBehavior behavior) {
        this.whitelistBehavior = behavior;
    }

    @Override
    public PaymentDetailsScheme getPaymentDetailsScheme() {
        return paymentDetailsScheme;
    }

    @Override
    public void setPaymentDetailsScheme(PaymentDetailsScheme scheme) {
        this.paymentDetailsScheme = scheme;
    }

    @Override
    public PrinterAccessoryComponentBehavior getPrinterAccessoryComponentBehavior() {
        return printerAccessoryComponentBehavior;
    }

    @Override
    public void setPrinterAccessoryComponentBehavior(PrinterAccessoryComponentBehavior behavior) {
        this.printerAccessoryComponentBehavior = behavior;
    }

    @Override
    public EnumSet<AccessoryUpdateRequirementComponent> getUpdateRequirementComponents() {
        return updateRequirementComponents;
    }

    @Override
    public void setUpdateRequirementComponents(EnumSet<AccessoryUpdateRequirementComponent> components) {
        // Stores null or a set as given; any preset replaces it with an empty set through
        // resetBehaviors.
        this.updateRequirementComponents = components;
    }

    @Override
    public EnumSet<AccessoryComponentType> getSupportedAccessoryComponentTypes() {
        return supportedAccessoryComponentTypes;
    }

    @Override
    public void setSupportedAccessoryComponentTypes(EnumSet<AccessoryComponentType> set) {
        // No null check: a null set is stored and returned as it is.
        supportedAccessoryComponentTypes = set;
    }

    @Override
    public void resetToDefaults() {
        // New EnumSet objects are built in this method, so sets handed out by earlier getter calls
        // no longer belong to this configuration after the reset.
        paymentAccessoryBehavior = PaymentAccessoryBehavior.APPROVE;
        paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.NONE);
        paymentAccessoryExtraFeatures = EnumSet.noneOf(PaymentAccessoryExtraFeature.class);
        paymentAccessorySource = PaymentAccessorySource.ICC;
        gatewayBehavior = GatewayBehavior.APPROVE;
        gatewayProvisioningBehavior = GatewayProvisioningBehavior.SUCCESS;
        gatewayOptions = EnumSet.of(GatewayOptions.NONE);
        gatewayProcessingOptionsAllowedSources = EnumSet.allOf(PaymentDetailsSource.class);
        accessoryUpdateBehavior = AccessoryUpdateBehavior.NO_UPDATE;
        accessoryConnectionBehavior = AccessoryConnectionBehavior.SUCCESS;
        whitelistBehavior = WhitelistBehavior.INCLUDE_CONNECTED;
        printerAccessoryComponentBehavior = PrinterAccessoryComponentBehavior.NORMAL;
        tippingAccessoryComponentBehavior = TippingAccessoryComponentBehavior.ENTERED;
        askForConfirmationBehavior = AskForConfirmationInteractionComponentBehavior.OK_PRESSED;
        askForNumberBehavior = AskForNumberInteractionComponentBehavior.SUCCESS;
        readCardBehavior = ReadCardBehavior.CARD_SWIPED;
        submitTransactionsBatchBehavior = SubmitTransactionsBatchBehavior.SUCCESS;
        synchronizeConfigurationBehavior = SynchronizeConfigurationBehavior.SUCCESS;
        offlineConfigurationBehavior = OfflineConfigurationBehavior.PRESENT;
        supportedAccessoryComponentTypes = EnumSet.allOf(AccessoryComponentType.class);
        supportedGatewayFeatures = EnumSet.allOf(GatewayFeature.class);
        processingWorkflowBehaviors = EnumSet.noneOf(ProcessingWorkflowBehavior.class);
        alternativePaymentApprovalBehavior = MockConfiguration.AlternativePaymentApprovalBehavior.OFFLINE;
        workflowTypeForSessionLookups = TransactionWorkflowType.POS;
        paymentDetailsScheme = PaymentDetailsScheme.VISA;
        noCvmLimit = BigDecimal.ZERO;
        dccSelectionBehavior = DccSelectionBehavior.ORIGINAL_SELECTED;
        dccLookupBehavior = DccLookupBehavior.NOT_SUCCESSFUL;
        verificationResultsBehavior = VerificationResultsBehavior.ALL_MATCH;
        // The delays and the stuck-display flag are reset only here; resetBehaviors and copyFrom
        // keep them.
        delayShort = 500;
        delayLong = 700;
        // Back to null, not to the empty set that resetBehaviors stores.
        updateRequirementComponents = null;
        accessoryGetsStuckDuringDisplay = false;
        barcodeScannerBehavior = BarcodeScannerBehavior.SUCCESSFUL_SINGLE_SCAN;
        askForCardDataWithParametersBehavior = AskForCardDataWithParametersBehavior.SUCCESS;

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
        // No range check, so zero or a negative value is stored as given, and both delays are set
        // independently of each other.
        delayShort = delay;
    }

    @Override
    public void setDelayLong(long delay) {
        delayLong = delay;
    }

    //components
    @Override
    public TippingAccessoryComponentBehavior getTippingAccessoryComponentBehavior() {
        return tippingAccessoryComponentBehavior;
    }

    @Override
    public void setTippingAccessoryComponentBehavior(TippingAccessoryComponentBehavior behavior) {
        this.tippingAccessoryComponentBehavior = behavior;
    }

    @Override
    public AskForConfirmationInteractionComponentBehavior getAskForConfirmationInteractionComponentBehavior() {
        return askForConfirmationBehavior;
    }

    @Override
    public void setAskForConfirmationInteractionComponentBehavior(AskForConfirmationInteractionComponentBehavior behavior) {
        this.askForConfirmationBehavior = behavior;
    }

    @Override
    public AskForNumberInteractionComponentBehavior getAskForNumberInteractionComponentBehavior() {
        return askForNumberBehavior;
    }

    @Override
    public void setAskForNumberInteractionComponentBehavior(AskForNumberInteractionComponentBehavior behavior) {
        this.askForNumberBehavior = behavior;
    }

    @Override
    public ReadCardBehavior getReadCardBehaviour() {
        return this.readCardBehavior;
    }


    @Override
    public void setReadCardBehavior(ReadCardBehavior behavior) {
        this.readCardBehavior = behavior;
    }

    @Override
    public SubmitTransactionsBatchBehavior getSubmitTransactionBehavior() {
        return submitTransactionsBatchBehavior;
    }

    @Override
    public void setSubmitTransactionsBatchBehavior(SubmitTransactionsBatchBehavior behavior) {
        this.submitTransactionsBatchBehavior = behavior;
    }

    @Override
    public SynchronizeConfigurationBehavior getSynchronizeConfigurationBehavior() {
        return synchronizeConfigurationBehavior;
    }

    @Override
    public void setSynchronizeConfigurationBehavior(SynchronizeConfigurationBehavior behavior) {
        this.synchronizeConfigurationBehavior = behavior;
    }

    @Override
    public EnumSet<GatewayFeature> getSupportedGatewayFeatures() {
        return supportedGatewayFeatures;
    }

    @Override
    public void setSupportedGatewayFeatures(EnumSet<GatewayFeature> set) {
        this.supportedGatewayFeatures = set;
    }

    @Override
    public EnumSet<ProcessingWorkflowBehavior> getProcessingWorkflowBehaviors() {
        return processingWorkflowBehaviors;
    }

    @Override
    public void setProcessingWorkflowBehaviors(EnumSet<ProcessingWorkflowBehavior> set) {
        // Stored by reference; copyFrom then shares this same set object with any instance that
        // falls back to the shared configuration.
        this.processingWorkflowBehaviors = set;
    }

    public void setAlternativePaymentApprovalBehavior(AlternativePaymentApprovalBehavior behavior) {
        // Writes the same field that getWalletApprovalBehavior converts by name.
        this.alternativePaymentApprovalBehavior = behavior;
    }

    public AlternativePaymentApprovalBehavior getAlternativePaymentApprovalBehavior() {
        return alternativePaymentApprovalBehavior;
    }

    /**
     * The MockConfiguration interface calls the alternative payment approval the wallet approval; both name
     * the same OFFLINE or ONLINE setting.
     */
    @Override
    public WalletApprovalBehavior getWalletApprovalBehavior() {
        // Converts by constant name: OFFLINE here becomes WalletApprovalBehavior.OFFLINE. A name
        // missing from WalletApprovalBehavior makes valueOf throw IllegalArgumentException, and a
        // null field throws NullPointerException at name().
        return WalletApprovalBehavior.valueOf(alternativePaymentApprovalBehavior.name());
    }

    @Override
    public void setWalletApprovalBehavior(WalletApprovalBehavior behavior) {
        // The reverse conversion by name; a null argument throws NullPointerException at name()
        // before the assignment, so the field keeps its old value.
        alternativePaymentApprovalBehavior = AlternativePaymentApprovalBehavior.valueOf(behavior.name());
    }

    @Override
    public void setNoCvmLimit(BigDecimal decimal) {
        // Any BigDecimal, null included, is stored; resetBehaviors sets it back to zero and
        // copyFrom overwrites it with the shared instance's value.
        noCvmLimit = decimal;
    }

    @Override
    public BigDecimal getNoCvmLimit() {
        return noCvmLimit;
    }

    @Override
    public void setOfflineConfigurationBehavior(OfflineConfigurationBehavior behavior) {
        offlineConfigurationBehavior = behavior;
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
    public void setDccSelectionBehavior(DccSelectionBehavior behavior) {
        dccSelectionBehavior = behavior;
    }

    @Override
    public DccLookupBehavior getDccLookupBehavior() {
        return dccLookupBehavior;
    }

    @Override
    public void setDccLookupBehavior(DccLookupBehavior behavior) {
        dccLookupBehavior = behavior;
    }

    public BarcodeScannerBehavior getBarcodeScannerBehavior() {
        return barcodeScannerBehavior;
    }

    public void setBarcodeScannerBehavior(BarcodeScannerBehavior behavior) {
        this.barcodeScannerBehavior = behavior;
    }

    /**
     * Reads the same flag as isEnabled.
     */
    public boolean isAccessoryGetsStuckDuringDisplay() {
        return accessoryGetsStuckDuringDisplay;
    }

    public AskForCardDataWithParametersBehavior getAskForCardDataWithParametersBehavior() {
        return askForCardDataWithParametersBehavior;
    }

    public void setAskForCardDataWithParametersBehavior(AskForCardDataWithParametersBehavior behavior) {
        this.askForCardDataWithParametersBehavior = behavior;
    }

    /**
     * Only the 114.98 preset, this setter and resetToDefaults change this value; resetBehaviors
     * and copyFrom leave it as it is.
     */
    public VerificationResultsBehavior getVerificationResultsBehavior() {
        return this.verificationResultsBehavior;
    }

    public void setVerificationResultsBehavior(VerificationResultsBehavior behavior) {
        this.verificationResultsBehavior = behavior;
    }

    /**
     * copyFrom copies this value from the shared instance, and resetBehaviors puts it back to POS.
     */
    public TransactionWorkflowType getWorkflowTypeForSessionLookups() {
        return workflowTypeForSessionLookups;
    }

    public void setWorkflowTypeForSessionLookups(TransactionWorkflowType type) {
        this.workflowTypeForSessionLookups = type;
    }

    /**
     * Rewrites this object's behaviors from the amount: a preset amount resets the base line and
     * overrides a few fields, and any other non-null amount copies from the shared instance. When
     * this runs on the shared instance itself with a non-preset amount, copyFrom copies each field
     * onto itself, so the only change is supportedGatewayFeatures going back to every feature.
     */
    public void configureForAmount(BigDecimal amount) {
        // A null amount leaves every field as it was.
        if (amount == null) {
            return;
        }
        // Only this comparison ignores scale: new BigDecimal("106.00") matches here, while new
        // BigDecimal("107.10") fails the equals check below and ends in the final branch.
        if (amount.compareTo(sampleAmount106) == 0) {
            resetBehaviors();
        } else if(amount.equals(sampleAmount107_1)){
            configurePinAskOk();
        } else if(amount.equals(sampleAmount108_2)){
            configureAskSignature();
        } else if(amount.equals(sampleAmount109_3)){
            configureDeclineOffline();
        } else if(amount.equals(sampleAmount110_4)){
            configureDeclineOnline();
        } else if(amount.equals(sampleAmount73_55)){
            configureGatewayDecline();
        } else if(amount.equals(sampleAmount111_5)) {
            configureAbortPayment();
        } else if(amount.equals(sampleAmount9_99)) {
            configurePaymentAccessoryAbort();
        } else if(amount.equals(sampleAmount112_6)) {
            configureAbortWithPinAskOk();
        } else if(amount.equals(sampleAmount113_73)) {
            configureIccMultipleApps();
        } else if(amount.equals(sampleAmount114_99)) {
            configureGatewayDeclineOnly();
        } else if(amount.equals(sampleAmount114_98)) {
            configureVerificationMismatch();
        } else if(amount.equals(sampleAmount119_1)) {
            configureGatewayExecuteError();
        } else if(amount.equals(sampleAmount115_0)) {
            configureGatewayFinalizeError();
        } else if(amount.equals(sampleAmount116_55)) {
            configureMastercardIdentification();
        } else if(amount.equals(sampleAmount114_62)) {
            configureGatewayApproveEarly();
        } else if(amount.equals(sampleAmount117_7)) {
                configureInconclusiveFinalize();
        } else if(amount.equals(sampleAmount102_79)) {
            configureGatewayApproveEarlyOnly();
        } else if(amount.equals(sampleAmount80_23)) {
            configureDccSupported();
        } else if(amount.equals(sampleAmount20_45)) {
            configureGatewayApprovePartially();
        } else {
            // If there is no behavior configured for the amount
            // we take over the behavior set on the shared instance.
            copyFrom(DefaultMockConfiguration.instance);
        }
    }

    /**
     * Changes the behavior for gift card operations: unless the amount is one of the
     * gift card decline or abort amounts, the gateway approves early for a ValueLink magstripe card.
     * @param cardOperation the gift card operation
     * @param amount the transaction amount
     */
    public void configureForGiftCard(String cardOperation, BigDecimal amount) {
        // Matched by exact, case-sensitive string equality; a null or unknown operation matches
        // nothing and leaves the configuration unchanged.
        List<String> operations = Arrays.asList("mock.giftcard.balance_inquiry", "mock.giftcard.charge", "mock.giftcard.cashout");


        // The exclusion list is checked with equals, so scale counts: 73.55 and 9.99 keep their
        // decline or abort preset, but 73.550 is not excluded. A null amount is not in the list
        // either, so it gets the early approval. If configureForAmount ran first with 114.99, a
        // charge operation replaces that gateway decline with APPROVE_EARLY on a ValueLink card.
        if (operations.contains(cardOperation) && !Arrays.asList(sampleAmount73_55, sampleAmount9_99).contains(amount)) {
            configureGatewayApproveEarlyUnlessDeclined();
        }
    }


    /**
     * The order matters in this preset and in the next three: resetBehaviors sets a Visa ICC card,
     * then configureValueLinkMagstripe replaces the scheme and source, and only then is the
     * specific behavior set; calling resetBehaviors last would undo both steps.
     */
    private void configureGatewayApproveEarly() {
        resetBehaviors();
        configureValueLinkMagstripe();
        gatewayBehavior = GatewayBehavior.APPROVE_EARLY;
    }

    /**
     * Used only by configureForGiftCard; it ends with the same scheme, source, gateway options and
     * workflow as configureGatewayApproveEarly.
     */
    private void configureGatewayApproveEarlyUnlessDeclined() {
        resetBehaviors();
        configureValueLinkMagstripe();
        if (!GatewayBehavior.DECLINE.equals(this.gatewayBehavior)) {
            gatewayBehavior = GatewayBehavior.APPROVE_EARLY;
        }
    }

    /**
     * Selected by 73.55: a ValueLink magstripe card with a declining gateway, which
     * configureForGiftCard then leaves unchanged.
     */
    private void configureGatewayDecline() {
        resetBehaviors();
        configureValueLinkMagstripe();
        gatewayBehavior = GatewayBehavior.DECLINE;
    }

    /**
     * Selected by 9.99: the gateway stays at the approving base line, but the accessory aborts on
     * a ValueLink magstripe card.
     */
    private void configurePaymentAccessoryAbort() {
        resetBehaviors();
        configureValueLinkMagstripe();
        paymentAccessoryBehavior  = PaymentAccessoryBehavior.ABORT;
    }

    /**
     * Resets nothing itself, so callers run resetBehaviors first; gatewayOptions becomes NONE
     * only, and processingWorkflowBehaviors holds just US_MAGSTRIPE in place of the empty base
     * set.
     */
    private void configureValueLinkMagstripe() {
        paymentDetailsScheme = PaymentDetailsScheme.VALUE_LINK;
        paymentAccessorySource  = PaymentAccessorySource.MAGSTRIPE;
        gatewayOptions = EnumSet.of(GatewayOptions.NONE);
        processingWorkflowBehaviors = EnumSet.of(ProcessingWorkflowBehavior.US_MAGSTRIPE);
    }

    /**
     * Copied fields are assigned by reference, so EnumSets such as gatewayOptions and
     * processingWorkflowBehaviors become the same objects in both instances, and adding to one set
     * later shows in the other. Left out of the copy are the extra features, gateway provisioning,
     * allowed sources, alternative payment approval, verification results, the ask-for-card-data
     * behavior, the delays and the stuck-display flag.
     */
    private void copyFrom(DefaultMockConfiguration other) {
        // copies the amount-dependent behaviors of other; gateway features are reset to all
        paymentAccessoryBehavior = other.paymentAccessoryBehavior;
        paymentAccessoryOptions = other.paymentAccessoryOptions;
        paymentAccessorySource = other.paymentAccessorySource;
        paymentDetailsScheme = other.paymentDetailsScheme;

        gatewayBehavior = other.gatewayBehavior;
        gatewayOptions = other.gatewayOptions;

        accessoryUpdateBehavior = other.accessoryUpdateBehavior;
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
        // A fresh set rather than the other instance's set, so features narrowed on the shared
        // instance are not carried over.
        supportedGatewayFeatures = EnumSet.allOf(GatewayFeature.class);


        processingWorkflowBehaviors = other.processingWorkflowBehaviors;
        noCvmLimit = other.noCvmLimit;

        dccLookupBehavior = other.dccLookupBehavior;
        dccSelectionBehavior = other.dccSelectionBehavior;
        barcodeScannerBehavior = other.barcodeScannerBehavior;
        workflowTypeForSessionLookups = other.workflowTypeForSessionLookups;
    }

    /**
     * Also kept are the extra features, gateway provisioning, allowed sources, alternative payment
     * approval, verification results and the ask-for-card-data behavior. Each preset method except
     * configureValueLinkMagstripe calls this first, and amount 106 calls it alone, so the fields
     * listed here never carry over from an earlier amount.
     */
    private void resetBehaviors() {
        // resets the amount-dependent behaviors to a base line;
        // unlike resetToDefaults() delays and the remaining settings are kept

        paymentAccessoryBehavior  = PaymentAccessoryBehavior.APPROVE;
        paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.NONE);
        paymentAccessorySource = PaymentAccessorySource.ICC;
        paymentDetailsScheme = PaymentDetailsScheme.VISA;

        gatewayBehavior = GatewayBehavior.APPROVE;
        gatewayOptions = EnumSet.of(GatewayOptions.NONE);

        accessoryUpdateBehavior = AccessoryUpdateBehavior.NO_UPDATE;
        accessoryConnectionBehavior = AccessoryConnectionBehavior.SUCCESS;
        // An empty set here, whereas resetToDefaults and a new object use null.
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

        // Empty, so the US_MAGSTRIPE workflow left by a ValueLink preset is dropped.
        processingWorkflowBehaviors = EnumSet.noneOf(ProcessingWorkflowBehavior.class);
        noCvmLimit = BigDecimal.ZERO;

        dccSelectionBehavior = DccSelectionBehavior.ORIGINAL_SELECTED;
        dccLookupBehavior = DccLookupBehavior.NOT_SUCCESSFUL;

         barcodeScannerBehavior = BarcodeScannerBehavior.SUCCESSFUL_SINGLE_SCAN;

        workflowTypeForSessionLookups = TransactionWorkflowType.POS;


    }

    private void configurePinAskOk() {
        resetBehaviors();

        // Replaces the NONE-only set, so PIN_ASK_OK becomes the only option.
        paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.PIN_ASK_OK);
    }

    private void configureAskSignature() {
        resetBehaviors();

        paymentAccessoryOptions  = EnumSet.of(PaymentAccessoryOptions.ASK_SIGNATURE);
    }

    private void configureDeclineOffline() {
        resetBehaviors();

        paymentAccessoryBehavior = PaymentAccessoryBehavior.DECLINE_OFFLINE;
    }

    private void configureDeclineOnline() {
        resetBehaviors();

        paymentAccessoryBehavior = PaymentAccessoryBehavior.DECLINE_ONLINE;
    }

    private void configureAbortPayment() {

        resetBehaviors();

        paymentAccessoryBehavior = PaymentAccessoryBehavior.ABORT;

    }

    /**
     * Selected by 112.6: combines the PIN_ASK_OK option of 107.1 with the accessory abort of
     * 111.5.
     */
    private void configureAbortWithPinAskOk() {
        resetBehaviors();

        paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.PIN_ASK_OK);
        paymentAccessoryBehavior = PaymentAccessoryBehavior.ABORT;
    }

    private void configureIccMultipleApps() {
        resetBehaviors();
        paymentAccessorySource = PaymentAccessorySource.ICC_WITH_MULTIPLE_APPS;
    }

    /**
     * Selected by 114.99: the same gateway decline as 73.55, but on the Visa ICC base card without
     * the ValueLink switch.
     */
    private void configureGatewayDeclineOnly() {
        resetBehaviors();
        gatewayBehavior = GatewayBehavior.DECLINE;
    }

    /**
     * Selected by 114.98; unlike the other presets it changes two fields together, the gateway
     * decline reason and the verification results.
     */
    private void configureVerificationMismatch() {
        resetBehaviors();
        gatewayBehavior = GatewayBehavior.DECLINE_VERIFICATION_FAILED;
        verificationResultsBehavior = VerificationResultsBehavior.NO_DATA_MATCHES;
    }

    private void configureGatewayExecuteError() {
        resetBehaviors();
        gatewayBehavior = GatewayBehavior.ERROR_DURING_EXECUTE;
    }

    private void configureGatewayFinalizeError() {
        resetBehaviors();
        gatewayBehavior = GatewayBehavior.ERROR_DURING_FINALIZE_OR_VOID;
    }

    /**
     * Changes both the scheme and the gateway options; REQUIRE_IDENTIFICATION replaces NONE rather
     * than joining it.
     */
    private void configureMastercardIdentification() {
        resetBehaviors();
        paymentDetailsScheme = PaymentDetailsScheme.MASTERCARD;
        gatewayOptions = EnumSet.of(GatewayOptions.REQUIRE_IDENTIFICATION);

    }

    private void configureInconclusiveFinalize() {
        resetBehaviors();
        gatewayBehavior = GatewayBehavior.INCONCLUSIVE_DURING_FINALIZE_OR_VOID;
    }

    private void configureGatewayApproveEarlyOnly() {
        resetBehaviors();
        gatewayBehavior = GatewayBehavior.APPROVE_EARLY;
    }

    /**
     * gatewayOptions holds only DCC_SUPPORTED and the lookup switches from NOT_SUCCESSFUL to
     * SUCCESSFUL, while dccSelectionBehavior stays at ORIGINAL_SELECTED from the base line.
     */
    private void configureDccSupported() {
        resetBehaviors();

        gatewayOptions = EnumSet.of(GatewayOptions.DCC_SUPPORTED);
        dccLookupBehavior = DccLookupBehavior.SUCCESSFUL;
    }

    /**
     * Selected by 20.45; only the gateway behavior differs from the base line.
     */
    private void configureGatewayApprovePartially() {
        resetBehaviors();
        gatewayBehavior = GatewayBehavior.APPROVE_PARTIALLY;
    }

    @Override
    public String toString() {
        // Lists every instance field on one line, with EnumSets in their bracketed form; the
        // static shared instance is not part of the output.
        return "DefaultMockConfiguration{paymentAccessoryBehavior=" + paymentAccessoryBehavior + ", paymentAccessoryOptions=" + paymentAccessoryOptions
                + ", paymentAccessoryExtraFeatures=" + paymentAccessoryExtraFeatures + ", paymentAccessorySource=" + paymentAccessorySource + ", gatewayBehavior=" + gatewayBehavior
                + ", gatewayProvisioningBehavior=" + gatewayProvisioningBehavior + ", gatewayOptions=" + gatewayOptions
                + ", gatewayProcessingOptionsAllowedSources=" + gatewayProcessingOptionsAllowedSources + ", accessoryUpdateBehavior=" + accessoryUpdateBehavior
                + ", accessoryConnectionBehavior=" + accessoryConnectionBehavior + ", whitelistBehavior=" + whitelistBehavior
                + ", printerAccessoryComponentBehavior=" + printerAccessoryComponentBehavior + ", tippingAccessoryComponentBehavior=" + tippingAccessoryComponentBehavior
                + ", askForConfirmationBehavior=" + askForConfirmationBehavior + ", askForNumberBehavior=" + askForNumberBehavior + ", readCardBehavior=" + readCardBehavior
                + ", submitTransactionsBatchBehavior=" + submitTransactionsBatchBehavior + ", synchronizeConfigurationBehavior=" + synchronizeConfigurationBehavior
                + ", offlineConfigurationBehavior=" + offlineConfigurationBehavior + ", supportedAccessoryComponentTypes=" + supportedAccessoryComponentTypes
                + ", supportedGatewayFeatures=" + supportedGatewayFeatures + ", processingWorkflowBehaviors=" + processingWorkflowBehaviors
                + ", alternativePaymentApprovalBehavior=" + alternativePaymentApprovalBehavior + ", paymentDetailsScheme=" + paymentDetailsScheme + ", noCvmLimit=" + noCvmLimit
                + ", dccSelectionBehavior=" + dccSelectionBehavior + ", dccLookupBehavior=" + dccLookupBehavior + ", delayShort=" + delayShort + ", delayLong=" + delayLong
                + ", updateRequirementComponents=" + updateRequirementComponents + ", accessoryGetsStuckDuringDisplay=" + accessoryGetsStuckDuringDisplay
                + ", barcodeScannerBehavior=" + barcodeScannerBehavior + ", askForCardDataWithParametersBehavior=" + askForCardDataWithParametersBehavior
                + ", verificationResultsBehavior" + verificationResultsBehavior + ", workflowTypeForSessionLookups" + workflowTypeForSessionLookups + '}';
    }
}
