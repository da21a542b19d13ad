/*
 * Holds the mutable behaviour settings that mock accessories and gateways read to decide how a
 * simulated transaction goes. Other mock code, such as MockCommunicationModule, reads them through
 * getActiveConfiguration(). applyAmountPreset() lets a test pick a scenario by transaction amount:
 * each preset first restores seven payment and gateway fields through applyApprovedDefaults(),
 * then changes one or two of them. resetToDefaults() restores a wider set of fields, while a third
 * group, such as whitelist, card-read and wallet behaviour, keeps whatever a setter last stored.
 */
package io.mpos.app.mock;

import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.mock.MockConfiguration;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.shared.provider.WhitelistAccessory;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class DefaultMockConfiguration implements MockConfiguration {

    // pseudo test amounts
    public static final BigDecimal AMOUNT_DEFAULT = new BigDecimal("12.34");
    public static final BigDecimal AMOUNT_APPROVE = new BigDecimal("106");
    public static final BigDecimal AMOUNT_PIN_ASK_OK = new BigDecimal("107.1");
    public static final BigDecimal AMOUNT_ASK_SIGNATURE = new BigDecimal("108.2");
    public static final BigDecimal AMOUNT_DECLINE_OFFLINE = new BigDecimal("109.3");
    public static final BigDecimal AMOUNT_DECLINE_ONLINE = new BigDecimal("110.4");
    public static final BigDecimal AMOUNT_ABORT = new BigDecimal("111.5");
    public static final BigDecimal AMOUNT_ABORT_PIN = new BigDecimal("112.6");
    public static final BigDecimal AMOUNT_MULTIPLE_APPS = new BigDecimal("113.73");
    public static final BigDecimal AMOUNT_GATEWAY_DECLINE = new BigDecimal("114.99");
    public static final BigDecimal AMOUNT_GATEWAY_ERROR = new BigDecimal("115.0");
    public static final BigDecimal AMOUNT_MASTERCARD = new BigDecimal("116.55");

    /**
     * Of these nine package-private fields, all but the printer and tipping behaviour are the ones
     * applyApprovedDefaults() and copyFrom() overwrite; no preset changes printer or tipping
     * behaviour.
     */
    PaymentAccessoryBehavior paymentAccessoryBehavior = PaymentAccessoryBehavior.APPROVE;
    EnumSet<PaymentAccessoryOptions> paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.NONE);
    PaymentAccessorySource paymentAccessorySource = PaymentAccessorySource.ICC;
    GatewayBehavior gatewayBehavior = GatewayBehavior.APPROVE;
    EnumSet<GatewayOptions> gatewayOptions = EnumSet.of(GatewayOptions.NONE);
    AccessoryUpdateBehavior updateBehavior = MockConfiguration.AccessoryUpdateBehavior.NO_UPDATE;
    PrinterAccessoryComponentBehavior printerAccessoryComponentBehavior = PrinterAccessoryComponentBehavior.NORMAL;
    TippingAccessoryComponentBehavior tippingAccessoryComponentBehavior = TippingAccessoryComponentBehavior.ENTERED;
    PaymentDetailsScheme paymentDetailsScheme = PaymentDetailsScheme.VISA;

    /**
     * delayShort is in milliseconds, since MockCommunicationModule hands it straight to
     * Thread.sleep. resetToDefaults() restores 500 and 700.
     */
    private long delayShort = 500;
    private long delayLong = 700;

    /**
     * Starts null, and resetToDefaults() restores that. copyFrom() does not touch it.
     */
    private EnumSet<AccessoryUpdateRequirementComponent> updateRequirementComponents;

    /**
     * Of the fields declared from here on, resetToDefaults() restores only the batch, synchronize
     * and two DCC behaviours. Every other one keeps its last set value until a setter changes it
     * again, and no preset touches any of them.
     */
    private EnumSet<PaymentAccessoryExtraFeature>    paymentAccessoryExtraFeatures                  = EnumSet.noneOf(PaymentAccessoryExtraFeature.class);
    private GatewayProvisioningBehavior              gatewayProvisioningBehavior                    = GatewayProvisioningBehavior.SUCCESS;
    /**
     * Starts with every payment details source allowed; a setter passing a smaller set narrows it.
     */
    private EnumSet<PaymentDetailsSource>            gatewayProcessingOptionsAllowedSources         = EnumSet.allOf(PaymentDetailsSource.class);
    private AccessoryConnectionBehavior              accessoryConnectionBehavior                    = AccessoryConnectionBehavior.SUCCESS;
    private WhitelistBehavior                        whitelistBehavior                              = WhitelistBehavior.INCLUDE_CONNECTED;
    private AskForConfirmationInteractionComponentBehavior askForConfirmationInteractionComponentBehavior           = AskForConfirmationInteractionComponentBehavior.OK_PRESSED;
    private AskForNumberInteractionComponentBehavior askForNumberInteractionComponentBehavior           = AskForNumberInteractionComponentBehavior.SUCCESS;
    private ReadCardBehavior readCardBehavior               = ReadCardBehavior.CARD_SWIPED;
    private SubmitTransactionsBatchBehavior submitTransactionsBatchBehavior      = SubmitTransactionsBatchBehavior.SUCCESS;
    private SynchronizeConfigurationBehavior synchronizeConfigurationBehavior      = SynchronizeConfigurationBehavior.SUCCESS;
    private OfflineConfigurationBehavior                offlineConfigurationBehavior                    = OfflineConfigurationBehavior.PRESENT;
    /**
     * allOf means every component type, and on the next line every gateway feature, counts as
     * supported until a setter stores a smaller set.
     */
    private EnumSet<AccessoryComponentType>          supportedAccessoryComponentTypes               = EnumSet.allOf(AccessoryComponentType.class);
    private EnumSet<GatewayFeature> supportedGatewayFeatures = EnumSet.allOf(GatewayFeature.class);
    /**
     * Starts empty, so no processing workflow behaviour is active by default.
     */
    private EnumSet<ProcessingWorkflowBehavior> processingWorkflowBehaviors = EnumSet.noneOf(ProcessingWorkflowBehavior.class);
    private WalletApprovalBehavior walletApprovalBehavior = WalletApprovalBehavior.OFFLINE;
    private BigDecimal noCvmLimit = BigDecimal.ZERO;
    private DccSelectionBehavior dccSelectionBehavior = DccSelectionBehavior.ORIGINAL_SELECTED;
    private DccLookupBehavior dccLookupBehavior = DccLookupBehavior.NOT_SUCCESSFUL;

    /**
     * Created when the class loads. activeInstance starts as this same object, so a setting
     * changed through the active configuration is changed on the default one as well.
     */
    private static DefaultMockConfiguration defaultInstance = new DefaultMockConfiguration();
    private static DefaultMockConfiguration activeInstance = defaultInstance;

    /**
     * Mock components read behaviour through this getter when they need it, so a change made here
     * applies to the next read. MockCommunicationModule, for example, reads the delay inside each
     * background task.
     */
    public static MockConfiguration getActiveConfiguration() {
        return activeInstance;
    }

    public static MockConfiguration getDefaultConfiguration() {
        return defaultInstance;
    }

    /**
     * Applies a default behavior/options based on the amount to the payment
     *
     * @param amount the amount to apply the behavior for
     */
    public void applyAmountPreset(BigDecimal amount) {
        // A null amount leaves every setting as it was.
        if (amount == null) {
            return;
        }

        // Checks run in order and the first match wins. compareTo ignores scale, so 115 and 115.00
        // both equal AMOUNT_GATEWAY_ERROR (115.0), where equals() would reject them.
        if (amount.compareTo(AMOUNT_APPROVE) == 0) {
            applyApprovedDefaults();
        } else if (amount.compareTo(AMOUNT_PIN_ASK_OK) == 0) {
            applyPinAskOkBehavior();
        } else if (amount.compareTo(AMOUNT_ASK_SIGNATURE) == 0) {
            applyAskSignatureBehavior();
        } else if (amount.compareTo(AMOUNT_DECLINE_OFFLINE) == 0) {
            applyDeclineOfflineBehavior();
        } else if (amount.compareTo(AMOUNT_DECLINE_ONLINE) == 0) {
            applyDeclineOnlineBehavior();
        } else if (amount.compareTo(AMOUNT_ABORT) == 0) {
            applyAbortBehavior();
        } else if (amount.compareTo(AMOUNT_ABORT_PIN) == 0) {
            applyAbortWithPinBehavior();
        } else if (amount.compareTo(AMOUNT_MULTIPLE_APPS) == 0) {
            applyIccMultipleAppsBehavior();
        } else if (amount.compareTo(AMOUNT_GATEWAY_DECLINE) == 0) {
            applyGatewayDeclineBehavior();
        } else if (amount.compareTo(AMOUNT_GATEWAY_ERROR) == 0) {
            applyGatewayErrorBehavior();
        } else if (amount.compareTo(AMOUNT_MASTERCARD) == 0) {
            applyMastercardBehavior();
        } else {
            // Any unlisted amount, for example 12.34, copies the seven core fields back from the
            // default instance instead of applying a preset.
            copyFrom(defaultInstance);
        }
    }

    /**
     * Copies only the seven fields a preset can change and leaves delays and all other behaviours
     * as they are. The EnumSet fields are assigned by reference, so afterwards both objects hold
     * the same set objects, and an in-place change to one set shows in both.
     */
    void copyFrom(DefaultMockConfiguration c) {
        this.paymentAccessoryBehavior = c.paymentAccessoryBehavior;
        this.paymentAccessoryOptions = c.paymentAccessoryOptions;
        this.paymentAccessorySource = c.paymentAccessorySource;
        this.paymentDetailsScheme = c.paymentDetailsScheme;
        this.gatewayBehavior = c.gatewayBehavior;
        this.gatewayOptions = c.gatewayOptions;
        this.updateBehavior = c.updateBehavior;
    }

    /**
     * Writes the same seven fields that copyFrom() copies, using fresh EnumSets. Every preset
     * calls it first so that nothing leaks from an earlier preset. For example, 112.6 sets
     * PIN_ASK_OK and ABORT; a following 110.4 first resets the options to NONE and the behaviour
     * to APPROVE, then sets only DECLINE_ONLINE.
     */
    void applyApprovedDefaults() {
        paymentAccessoryBehavior = PaymentAccessoryBehavior.APPROVE;
        paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.NONE);
        paymentAccessorySource = PaymentAccessorySource.ICC;
        paymentDetailsScheme = PaymentDetailsScheme.VISA;
        gatewayBehavior = GatewayBehavior.APPROVE;
        gatewayOptions = EnumSet.of(GatewayOptions.NONE);
        updateBehavior = MockConfiguration.AccessoryUpdateBehavior.NO_UPDATE;
    }

    void applyPinAskOkBehavior() {
        applyApprovedDefaults();
        // Replaces the whole options set, so PIN_ASK_OK becomes the only option and NONE is gone.
        paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.PIN_ASK_OK);

    }

    void applyAskSignatureBehavior() {
        applyApprovedDefaults();
        paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.ASK_SIGNATURE);
    }

    void applyDeclineOfflineBehavior() {
        applyApprovedDefaults();
        paymentAccessoryBehavior = PaymentAccessoryBehavior.DECLINE_OFFLINE;
    }

    void applyDeclineOnlineBehavior() {
        applyApprovedDefaults();
        paymentAccessoryBehavior = PaymentAccessoryBehavior.DECLINE_ONLINE;
    }

    void applyAbortBehavior() {
        applyApprovedDefaults();
        paymentAccessoryBehavior = PaymentAccessoryBehavior.ABORT;
    }

    /**
     * Changes both the accessory options and the accessory behaviour, so the PIN step is reached
     * before the abort.
     */
    void applyAbortWithPinBehavior() {
        applyApprovedDefaults();
        paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.PIN_ASK_OK);
        paymentAccessoryBehavior = PaymentAccessoryBehavior.ABORT;
    }

    void applyIccMultipleAppsBehavior() {
        applyApprovedDefaults();
        paymentAccessorySource = PaymentAccessorySource.ICC_WITH_MULTIPLE_APPS;
    }

    void applyGatewayDeclineBehavior() {
        applyApprovedDefaults();
        gatewayBehavior = GatewayBehavior.DECLINE;
    }

    void applyGatewayErrorBehavior() {
        applyApprovedDefaults();
        gatewayBehavior = GatewayBehavior.ERROR_DURING_FINALIZE_OR_VOID;
    }

    void applyMastercardBehavior() {
        applyApprovedDefaults();
        // Changes both the card scheme and the gateway options; the options set then holds only
        // REQUIRE_IDENTIFICATION.
        paymentDetailsScheme = PaymentDetailsScheme.MASTERCARD;
        gatewayOptions = EnumSet.of(GatewayOptions.REQUIRE_IDENTIFICATION);
    }

    /**
     * Builds a new HashSet on each call and adds four WhitelistAccessory objects. Only the first
     * gets an explicit update status, DEVICE_PERFORMS_CHECK; the others keep whatever the
     * constructor sets. Whether all four stay distinct in the set depends on WhitelistAccessory's
     * equals and hashCode.
     */
    public static Set<WhitelistAccessory> createWhitelistAccessories() {
        Set<WhitelistAccessory> set = new HashSet<>();
        //create a mock update required accessory identifier
        WhitelistAccessory whitelistAccessory = new WhitelistAccessory("999999999","ACTIVE", "05987746-d78f-4e42-9876-618e57157ca7", AccessoryType.MOCK, "06045370", null);
        whitelistAccessory.setUpdateStatus(WhitelistAccessory.UpdateStatus.DEVICE_PERFORMS_CHECK);

        set.add(whitelistAccessory);

        //create a mock accessory identifier
        set.add(new WhitelistAccessory("06045370", "ACTIVE", "05987746-d78f-4e42-9876-618e57157ca7", AccessoryType.MOCK,"06045370", null));

        //create a fake accessory identifier
        set.add(new WhitelistAccessory("06045371" ,"ACTIVE", "05987746-d78f-4e42-9876-618e57157ca7", AccessoryType.MIURA_SHUTTLE, "06045371", null));

        //create a whitelisted accessory of type E105
        set.add(new WhitelistAccessory("06045372" ,"ACTIVE", "05987746-d78f-4e42-9876-618e57157ca7", AccessoryType.VERIFONE_E105, "06045372", null));

        return set;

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
        return paymentAccessoryOptions;
    }

    @Override
    public void setPaymentAccessoryOptions(EnumSet<PaymentAccessoryOptions> paymentAccessoryOptions) {
        // A null argument is stored as the one-element set {NONE}, so this field and its getter
        // never give null. A non-null set is kept itself, not copied, so later changes by the
        // caller show here.
        if (paymentAccessoryOptions == null) {
            this.paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.NONE);
        } else {
            this.paymentAccessoryOptions = paymentAccessoryOptions;
        }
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
    public EnumSet<GatewayOptions> getGatewayOptions() {
        return gatewayOptions;
    }

    @Override
    public void setGatewayOptions(EnumSet<GatewayOptions> gatewayOptions) {
        // Same null rule as for the payment accessory options: null becomes {NONE}.
        if (gatewayOptions == null) {
            this.gatewayOptions = EnumSet.of(GatewayOptions.NONE);
        } else {
            this.gatewayOptions = gatewayOptions;
        }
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
        // Stores null as given, with no substitution as in the two options setters.
        this.updateRequirementComponents = updateRequirementComponents;
    }

    /**
     * Also restores the delays, printer and tipping behaviour, updateRequirementComponents, the
     * batch and synchronize behaviours and the two DCC behaviours, unlike copyFrom().
     */
    @Override
    public void resetToDefaults() {
        this.paymentAccessoryBehavior = PaymentAccessoryBehavior.APPROVE;
        this.paymentAccessoryOptions = EnumSet.of(PaymentAccessoryOptions.NONE);
        this.paymentAccessorySource = PaymentAccessorySource.ICC;
        this.gatewayBehavior = GatewayBehavior.APPROVE;
        this.gatewayOptions = EnumSet.of(GatewayOptions.NONE);
        this.updateBehavior = AccessoryUpdateBehavior.NO_UPDATE;
        this.printerAccessoryComponentBehavior = PrinterAccessoryComponentBehavior.NORMAL;
        this.tippingAccessoryComponentBehavior = TippingAccessoryComponentBehavior.ENTERED;
        this.updateRequirementComponents = null;
        this.submitTransactionsBatchBehavior = SubmitTransactionsBatchBehavior.SUCCESS;
        this.synchronizeConfigurationBehavior = SynchronizeConfigurationBehavior.SUCCESS;
        this.dccSelectionBehavior = DccSelectionBehavior.ORIGINAL_SELECTED;
        this.dccLookupBehavior = DccLookupBehavior.NOT_SUCCESSFUL;
        this.paymentDetailsScheme = PaymentDetailsScheme.VISA;
        this.delayShort = 500;
        this.delayLong = 700;
    }

    @Override
    public long getDelayShort() {
        return this.delayShort;
    }

    @Override
    public long getDelayLong() {
        return this.delayLong;
    }

    @Override
    public void setDelayShort(long delay) {
        // There is no range check; a negative value would make Thread.sleep in
        // MockCommunicationModule throw IllegalArgumentException.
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
    public String toString() {
        // Lists only the seven core fields, the two delays and the update requirement components;
        // all other behaviours are left out of the text.
        return "DefaultMockConfiguration{"
                + "mPaymentAccessoryBehavior=" + paymentAccessoryBehavior
                + ", mPaymentAccessoryOptions=" + paymentAccessoryOptions
                + ", mPaymentAccessorySource=" + paymentAccessorySource
                + ", mGatewayBehavior=" + gatewayBehavior
                + ", mGatewayOptions=" + gatewayOptions
                + ", mAccessoryUpdateBehavior=" + updateBehavior
                + ", mPaymentDetailsScheme=" + paymentDetailsScheme
                + ", delayShort=" + delayShort
                + ", delayLong=" + delayLong
                + ", mUpdateRequirementComponents=" + updateRequirementComponents
                + '}';
    }
    @Override
    public EnumSet<PaymentAccessoryExtraFeature> getPaymentAccessoryExtraFeatures() {
        return paymentAccessoryExtraFeatures;
    }

    @Override
    public void setPaymentAccessoryExtraFeatures(EnumSet<PaymentAccessoryExtraFeature> paymentAccessoryExtraFeatures) {
        // Stores the reference as given, null included; the same holds for every EnumSet setter
        // below.
        this.paymentAccessoryExtraFeatures = paymentAccessoryExtraFeatures;
    }

    @Override
    public GatewayProvisioningBehavior getGatewayProvisioningBehavior() {
        return gatewayProvisioningBehavior;
    }

    @Override
    public void setGatewayProvisioningBehavior(
            GatewayProvisioningBehavior gatewayProvisioningBehavior) {
        this.gatewayProvisioningBehavior = gatewayProvisioningBehavior;
    }

    @Override
    public EnumSet<PaymentDetailsSource> getGatewayProcessingOptionsAllowedSources() {
        return gatewayProcessingOptionsAllowedSources;
    }

    @Override
    public void setGatewayProcessingOptionsAllowedSources(
            EnumSet<PaymentDetailsSource> gatewayProcessingOptionsAllowedSources) {
        this.gatewayProcessingOptionsAllowedSources = gatewayProcessingOptionsAllowedSources;
    }

    @Override
    public AccessoryConnectionBehavior getAccessoryConnectionBehavior() {
        return this.accessoryConnectionBehavior;
    }

    @Override
    public void setAccessoryConnectionBehavior(AccessoryConnectionBehavior accessoryConnectionBehavior){
        this.accessoryConnectionBehavior = accessoryConnectionBehavior;
    }

    @Override
    public WhitelistBehavior getWhitelistBehavior() {
        return whitelistBehavior;
    }

    @Override
    public void setWhitelistBehavior(WhitelistBehavior whitelistBehavior) {
        this.whitelistBehavior = whitelistBehavior;
    }

    @Override
    public AskForConfirmationInteractionComponentBehavior getAskForConfirmationInteractionComponentBehavior() {
        return askForConfirmationInteractionComponentBehavior;
    }

    @Override
    public void setAskForConfirmationInteractionComponentBehavior(
            AskForConfirmationInteractionComponentBehavior askForConfirmationInteractionComponentBehavior) {
        this.askForConfirmationInteractionComponentBehavior = askForConfirmationInteractionComponentBehavior;
    }

    @Override
    public AskForNumberInteractionComponentBehavior getAskForNumberInteractionComponentBehavior() {
        return askForNumberInteractionComponentBehavior;
    }

    @Override
    public void setAskForNumberInteractionComponentBehavior(
            AskForNumberInteractionComponentBehavior askForNumberInteractionComponentBehavior) {
        this.askForNumberInteractionComponentBehavior = askForNumberInteractionComponentBehavior;
    }

    @Override
    public ReadCardBehavior getReadCardBehaviour() {
        return readCardBehavior;
    }

    @Override
    public void setReadCardBehavior(ReadCardBehavior readCardBehavior) {
        this.readCardBehavior = readCardBehavior;
    }

    /**
     * Returns the value stored by setSubmitTransactionsBatchBehavior().
     */
    @Override
    public SubmitTransactionsBatchBehavior getSubmitTransactionBehavior() {
        return submitTransactionsBatchBehavior;
    }

    @Override
    public void setSubmitTransactionsBatchBehavior(
            SubmitTransactionsBatchBehavior submitTransactionsBatchBehavior) {
        this.submitTransactionsBatchBehavior = submitTransactionsBatchBehavior;
    }

    @Override
    public SynchronizeConfigurationBehavior getSynchronizeConfigurationBehavior() {
        return synchronizeConfigurationBehavior;
    }

    @Override
    public void setSynchronizeConfigurationBehavior(
            SynchronizeConfigurationBehavior synchronizeConfigurationBehavior) {
        this.synchronizeConfigurationBehavior = synchronizeConfigurationBehavior;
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
    public EnumSet<GatewayFeature> getSupportedGatewayFeatures() {
        return supportedGatewayFeatures;
    }

    @Override
    public void setSupportedGatewayFeatures(
            EnumSet<GatewayFeature> supportedGatewayFeatures) {
        this.supportedGatewayFeatures = supportedGatewayFeatures;
    }

    @Override
    public EnumSet<ProcessingWorkflowBehavior> getProcessingWorkflowBehaviors() {
        return processingWorkflowBehaviors;
    }

    @Override
    public void setProcessingWorkflowBehaviors(
            EnumSet<ProcessingWorkflowBehavior> processingWorkflowBehaviors) {
        this.processingWorkflowBehaviors = processingWorkflowBehaviors;
    }

    @Override
    public WalletApprovalBehavior getWalletApprovalBehavior(){
        return this.walletApprovalBehavior;
    }

    @Override
    public void setWalletApprovalBehavior(WalletApprovalBehavior walletApprovalBehavior) {
        this.walletApprovalBehavior = walletApprovalBehavior;
    }

    @Override
    public void setNoCvmLimit(BigDecimal noCvmLimit) {
        // No check for null or sign; the value is stored as given.
        this.noCvmLimit = noCvmLimit;
    }

    @Override
    public BigDecimal getNoCvmLimit() {
        return this.noCvmLimit;
    }

    @Override
    public void setOfflineConfigurationBehavior(OfflineConfigurationBehavior offlineConfigurationBehavior) {
        this.offlineConfigurationBehavior = offlineConfigurationBehavior;
    }

    @Override
    public OfflineConfigurationBehavior getOfflineConfigurationBehavior(){
        return this.offlineConfigurationBehavior;
    }

    @Override
    public DccSelectionBehavior getDccSelectionBehavior() {
        return this.dccSelectionBehavior;
    }

    @Override
    public void setDccSelectionBehavior(DccSelectionBehavior dccSelectionBehavior) {
        this.dccSelectionBehavior = dccSelectionBehavior;
    }

    @Override
    public DccLookupBehavior getDccLookupBehavior() {
        return this.dccLookupBehavior;
    }

    @Override
    public void setDccLookupBehavior(DccLookupBehavior dccLookupBehavior) {
        this.dccLookupBehavior = dccLookupBehavior;
    }
}
