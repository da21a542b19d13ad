/*
 * Simulates a payment accessory for the mock environment. The constructor fills the inherited
 * state with fixed values, creates the mock modules with this accessory, and stores the
 * configuration that is current at that moment. The update checks, the feature list, the display
 * calls and the component lookup all read that stored configuration, while getEncryptionDetails
 * reads the current configuration again on each call. Connecting hands this object to the
 * communication module as its delegate, so incoming data and connection state changes arrive here
 * and are only logged.
 */
package io.mpos.mock.accessories;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.payment.PaymentAccessoryFeatures;
import io.mpos.accessories.payment.listener.PaymentAccessoryDisplayActionListener;
import io.mpos.mock.MockConfiguration;
import io.mpos.mock.accessories.components.MockInteractionComponent;
import io.mpos.mock.accessories.components.MockPrinterComponent;
import io.mpos.mock.accessories.components.MockCardComponent;
import io.mpos.mock.accessories.components.MockTippingComponent;
import io.mpos.mock.defaults.DefaultMockConfiguration;
import io.mpos.mock.accessory.cardprocessing.MockCardProcessingModule;
import io.mpos.mock.modules.MockDisplayModule;
import io.mpos.mock.modules.MockInteractionModule;
import io.mpos.mock.modules.MockLogModule;
import io.mpos.mock.modules.MockSecurityModule;
import io.mpos.mock.modules.MockStatusModule;
import io.mpos.mock.modules.MockSystemModule;
import io.mpos.shared.accessories.DefaultAccessoryDetails;
import io.mpos.shared.accessories.EncryptionDetails;
import io.mpos.shared.accessories.EncryptionDetailsState;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.communicationmodules.CommunicationDelegate;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.specs.helper.ByteHelper;

import java.util.EnumSet;

public class MockPaymentAccessory extends AbstractPaymentAccessory implements CommunicationDelegate {

    /**
     * Captured once by the constructor; a configuration made current later is not seen by the
     * methods that read this field.
     */
    private MockConfiguration mConfiguration;

    public MockPaymentAccessory(CommunicationModule communicationModule) {
        super(communicationModule);

        mAccessoryBatteryState = AccessoryBatteryState.CHARGING;
        mBatteryLevel = 75;

        // Each module receives this accessory, so module work runs against the state set in this
        // constructor.
        mCardProcessingModule = new MockCardProcessingModule(this);
        mDisplayModule = new MockDisplayModule(this);
        mInteractionModule = new MockInteractionModule(this);
        mLogModule = new MockLogModule(this);
        mSecurityModule = new MockSecurityModule(this);
        mStatusModule = new MockStatusModule(this);
        mSystemModule = new MockSystemModule(this);

        mAccessoryType = AccessoryType.MOCK;
        mAccessoryFamily = AccessoryFamily.MOCK;
        // Fixed details: the serial and version strings are constant, and the type string is the
        // MIURA_SHUTTLE name while mAccessoryType above is MOCK.
        mAccessoryDetails = new DefaultAccessoryDetails("999999999", "mock-os", "mock-sw", AccessoryType.MIURA_SHUTTLE.name());

        mPaymentAccessoryFeatures = EnumSet.of(PaymentAccessoryFeatures.MAGNETIC_STRIPE, PaymentAccessoryFeatures.ICC, PaymentAccessoryFeatures.EMV_KERNEL, PaymentAccessoryFeatures.SRED_ENCRYPTION, PaymentAccessoryFeatures.PIN_ENCRYPTION, PaymentAccessoryFeatures.KEYPAD, PaymentAccessoryFeatures.DISPLAY, PaymentAccessoryFeatures.ONLINE_TRANSACTIONS, PaymentAccessoryFeatures.OFFLINE_PIN, PaymentAccessoryFeatures.REFUND);
    	// A card counts as present from the start unless the current configuration takes payment
    	// data from the magnetic stripe, in which case it starts absent.
    	if (DefaultMockConfiguration.getCurrent().getPaymentAccessorySource() == MockConfiguration.PaymentAccessorySource.MAGSTRIPE) {
    		mCardPresent = false;
        } else {
            mCardPresent = true;
        }
        mEncryptionDetails = new EncryptionDetails(EncryptionDetailsState.READY, EncryptionDetailsState.READY, EncryptionDetailsState.READY);

        mConfiguration = DefaultMockConfiguration.getCurrent();
    }

    @Override
    public EnumSet<PaymentAccessoryFeatures> getPaymentAccessoryFeatures() {
        // Builds a new set on each call: NFC is added only when the configuration lists it as an
        // extra feature, then everything the superclass reports is merged in, so the caller gets a
        // set of its own.
        EnumSet<PaymentAccessoryFeatures> features = EnumSet.noneOf(PaymentAccessoryFeatures.class);

        if (mConfiguration.getPaymentAccessoryExtraFeatures().contains(MockConfiguration.PaymentAccessoryExtraFeature.NFC)) {
            features.add(PaymentAccessoryFeatures.NFC);
        }

        features.addAll(super.getPaymentAccessoryFeatures());

        return features;
    }

    @Override
    public void displayText(GenericOperationSuccessFailureListener<Accessory, String[]> successFailureBlock, String[] text) {
        // When the mock configuration is enabled the call returns at once and the superclass
        // display path never runs, so the listener passed in is not called on this path.
        if (((DefaultMockConfiguration)mConfiguration).isEnabled()) {
            return;
        }

        super.displayText(successFailureBlock, text);
    }

    @Override
    public void displayIdleScreen(PaymentAccessoryDisplayActionListener actionListener) {
        // Same enabled check as displayText: with the configuration enabled nothing is shown and
        // the action listener is not passed on.
        if (((DefaultMockConfiguration)mConfiguration).isEnabled()) {
            return;
        }

        super.displayIdleScreen(actionListener);
    }

    @Override
    public boolean configurationUpdateRequired(WhitelistAccessory accessory) {
        // The given accessory is ignored and the answer comes only from the configuration.
        // Example: with UPDATE_AVAILABLE_AND_REQUIRED and components {SOFTWARE}, this returns
        // false while softwareUpdateRequired returns true; any other behaviour gives false.
        if (mConfiguration.getUpdateBehavior() == MockConfiguration.AccessoryUpdateBehavior.UPDATE_AVAILABLE_AND_REQUIRED) {
            return mConfiguration.getUpdateRequirementComponents().contains(AccessoryUpdateRequirementComponent.CONFIGURATION);
        }
        return false;
    }

    @Override
    public boolean softwareUpdateRequired(WhitelistAccessory accessory) {
        // Same rule as configurationUpdateRequired, checking for the SOFTWARE component.
        if (mConfiguration.getUpdateBehavior() == MockConfiguration.AccessoryUpdateBehavior.UPDATE_AVAILABLE_AND_REQUIRED) {
            return mConfiguration.getUpdateRequirementComponents().contains(AccessoryUpdateRequirementComponent.SOFTWARE);
        }
        return false;
    }

    @Override
    public boolean firmwareUpdateRequired(WhitelistAccessory accessory) {
        // Same rule, checking for the FIRMWARE component.
        if (mConfiguration.getUpdateBehavior() == MockConfiguration.AccessoryUpdateBehavior.UPDATE_AVAILABLE_AND_REQUIRED) {
            return mConfiguration.getUpdateRequirementComponents().contains(AccessoryUpdateRequirementComponent.FIRMWARE);
        }
        return false;
    }

    @Override
    public void modulesShouldAbort() {
    }

    @Override
    public void connect(SuccessFailureListener successFailureListener) {
        // Passing this as the delegate routes the module's incoming data and connection state
        // changes to onIncomingData and connectionStateChanged below.
        mCommunicationModule.connect(this, successFailureListener);
    }

    @Override
    public void disconnect(SuccessFailureListener successFailureListener) {
        mCommunicationModule.disconnect(successFailureListener);
    }

    @Override
    public void onIncomingData(byte[] data) {
        // Incoming bytes are only logged as hex; they are not parsed or queued, and
        // handleQueuedData has nothing to process.
        Log.t("MockPaymentAccessory", "Got incoming data: " + ByteHelper.toHexString(data));
    }

    @Override
    public void connectionStateChanged(AccessoryConnectionState state) {
        Log.t("MockPaymentAccessory", "Connection state changed: " + state);
    }

    @Override
    protected void handleQueuedData() {
    }

    @Override
    public EncryptionDetails getEncryptionDetails() {
        // Builds a new object on each call instead of returning mEncryptionDetails. All three
        // states are NOT_INITIALIZED only when an update is required and SECURITY is among the
        // required components; otherwise all three are READY.
        MockConfiguration mockConfiguration = DefaultMockConfiguration.getCurrent();
        if (mockConfiguration.getUpdateBehavior() == MockConfiguration.AccessoryUpdateBehavior.UPDATE_AVAILABLE_AND_REQUIRED &&
                mockConfiguration.getUpdateRequirementComponents().contains(AccessoryUpdateRequirementComponent.SECURITY)) {
            return new EncryptionDetails(EncryptionDetailsState.NOT_INITIALIZED,
                    EncryptionDetailsState.NOT_INITIALIZED,
                    EncryptionDetailsState.NOT_INITIALIZED);
        } else {
            return new EncryptionDetails(EncryptionDetailsState.READY, EncryptionDetailsState.READY, EncryptionDetailsState.READY);
        }
    }

    @Override
    public AccessoryComponent getAccessoryComponent(AccessoryComponentType componentType) {
        // Types missing from the configuration's supported set give null before the switch is
        // reached.
        if (!mConfiguration.getSupportedAccessoryComponentTypes().contains(componentType)) {
            return null;
        }

        // Each call returns a new component, so state such as registered printer listeners or an
        // abort flag is not shared between two lookups of the same type. A supported type with no
        // mock here also gives null.
        switch (componentType) {
            case PRINTER:
                return new MockPrinterComponent();
            case TIPPING:
                return new MockTippingComponent();
            case INTERACTION:
                return new MockInteractionComponent();
            case CARD:
                return new MockCardComponent();
            default:
                return null;
        }
    }
}
