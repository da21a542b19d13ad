/*
 * Simulates a card terminal in place of real hardware: the constructor fixes battery, device
 * details, a feature set and READY encryption states, wires a set of mock modules that each
 * receive this accessory, and reads the active mock configuration to decide whether a card starts
 * as present. Display requests go to the display module with their listeners adapted. Connection
 * work goes to the communication module with this object as delegate, and the delegate callbacks
 * only log. Update checks and encryption details follow the mock configuration's update behavior,
 * and component lookups create printer or tipping mock components on demand.
 */
package io.mpos.mock.accessory;

import io.mpos.app.mock.DefaultMockConfiguration;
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
import io.mpos.errors.MposError;
import io.mpos.mock.MockConfiguration;
import io.mpos.mock.accessory.components.MockPrinterComponent;
import io.mpos.mock.accessories.payment.components.MockTippingAccessoryComponent;
import io.mpos.mock.accessory.cardprocessing.MockCardProcessingModule;
import io.mpos.mock.modules.MockDisplayModule;
import io.mpos.mock.accessory.cardprocessing.MockInteractionModule;
import io.mpos.mock.accessory.cardprocessing.MockLogModule;
import io.mpos.mock.modules.MockStatusModule;
import io.mpos.mock.modules.MockSystemModule;
import io.mpos.mock.accessory.cardprocessing.MockSecurityModule;
import io.mpos.shared.accessories.DefaultAccessoryDetails;
import io.mpos.shared.accessories.EncryptionDetails;
import io.mpos.shared.accessories.EncryptionDetailsState;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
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
     * Active mock configuration captured once at construction. The three update-required checks
     * read this copy, so switching to another active configuration later is not seen by them,
     * unlike getEncryptionDetails, which fetches the active one on each call.
     */
    MockConfiguration configuration;

    public MockPaymentAccessory(CommunicationModule communicationModule) {
        super(communicationModule);

        mAccessoryBatteryState = AccessoryBatteryState.CHARGING;
        mBatteryLevel = 75;

        // Every module is built with a reference to this accessory; the display module set here is
        // the one that displayText and displayIdleScreen delegate to.
        mCardProcessingModule = new MockCardProcessingModule(this);
        mDisplayModule = new MockDisplayModule(this);
        mInteractionModule = new MockInteractionModule(this);
        mLogModule = new MockLogModule(this);
        mSecurityModule = new MockSecurityModule(this);
        mStatusModule = new MockStatusModule(this);
        mSystemModule = new MockSystemModule(this);

        mAccessoryType = AccessoryType.MOCK;
        mAccessoryFamily = AccessoryFamily.MOCK;

        // Reports a fixed serial-like identifier and mock OS and software strings, with the
        // MIURA_SHUTTLE type name passed as text in the last field.
        mAccessoryDetails = new DefaultAccessoryDetails("999999999", "mock-os", "mock-sw", AccessoryType.MIURA_SHUTTLE.name());

        // Advertised capabilities are fixed here and do not depend on the configuration.
        mPaymentAccessoryFeatures = EnumSet.of(PaymentAccessoryFeatures.MAGNETIC_STRIPE,
                                               PaymentAccessoryFeatures.ICC,
                                               PaymentAccessoryFeatures.EMV_KERNEL,
                                               PaymentAccessoryFeatures.SRED_ENCRYPTION,
                                               PaymentAccessoryFeatures.PIN_ENCRYPTION,
                                               PaymentAccessoryFeatures.KEYPAD,
                                               PaymentAccessoryFeatures.DISPLAY,
                                               PaymentAccessoryFeatures.ONLINE_TRANSACTIONS,
                                               PaymentAccessoryFeatures.OFFLINE_PIN,
                                               PaymentAccessoryFeatures.REFUND);


        // Only the MAGSTRIPE source starts with no card present; every other source value starts
        // with a card present.
        if (DefaultMockConfiguration.getActiveConfiguration().getPaymentAccessorySource() == MockConfiguration.PaymentAccessorySource.MAGSTRIPE) {
            mCardPresent = false;
        } else {
            mCardPresent = true;
        }

        // Initial encryption states are all READY; getEncryptionDetails builds its own result
        // instead of returning this field.
        mEncryptionDetails = new EncryptionDetails(EncryptionDetailsState.READY, EncryptionDetailsState.READY, EncryptionDetailsState.READY);

        configuration = DefaultMockConfiguration.getActiveConfiguration();
    }

    @Override
    public void displayText(final GenericOperationSuccessFailureListener<Accessory, String[]> listener, String[] text) {
        // Passes the text straight to the display module and relays both outcomes to the caller's
        // listener unchanged.
        mDisplayModule.displayText(text, new GenericOperationSuccessFailureListener<Accessory, String[]>() {
            @Override
            public void onOperationSuccess(Accessory accessory, String[] payload) {
                listener.onOperationSuccess(accessory, payload);
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError error) {
                listener.onOperationFailure(accessory, error);
            }
        });
    }

    @Override
    public void displayIdleScreen(final PaymentAccessoryDisplayActionListener listener) {
        // Adapts the display module's idle-screen callback to the payment listener, dropping the
        // accessory argument that the payment listener has no slot for.
        mDisplayModule.displayIdleScreen(new DisplayIdleScreenListener() {
            @Override
            public void success(Accessory accessory) {
                listener.success();
            }

            @Override
            public void failure(Accessory accessory, MposError error) {
                listener.failure(error);
            }
        });
    }

    @Override
    public void modulesShouldAbort() {

    }

    @Override
    public void connect(SuccessFailureListener listener) {
        // Registers this object as the communication delegate, so incoming bytes and connection
        // changes come back through onIncomingData and connectionStateChanged, which only log
        // them.
        mCommunicationModule.connect(this, listener);
    }

    @Override
    public void disconnect(SuccessFailureListener listener) {
        mCommunicationModule.disconnect(listener);
    }

    @Override
    public void onIncomingData(byte[] data) {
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
    public boolean configurationUpdateRequired(WhitelistAccessory whitelistAccessory) {
        // Only the UPDATE_AVAILABLE_AND_REQUIRED behavior can report an update. With required
        // components {SOFTWARE}, this returns false while softwareUpdateRequired returns true. The
        // whitelist entry is not consulted.
        if (configuration.getUpdateBehavior() == MockConfiguration.AccessoryUpdateBehavior.UPDATE_AVAILABLE_AND_REQUIRED) {
            return configuration.getUpdateRequirementComponents().contains(AccessoryUpdateRequirementComponent.CONFIGURATION);
        }
        return false;
    }

    @Override
    public boolean softwareUpdateRequired(WhitelistAccessory whitelistAccessory) {
        if (configuration.getUpdateBehavior() == MockConfiguration.AccessoryUpdateBehavior.UPDATE_AVAILABLE_AND_REQUIRED) {
            return configuration.getUpdateRequirementComponents().contains(AccessoryUpdateRequirementComponent.SOFTWARE);
        }
        return false;
    }

    @Override
    public boolean firmwareUpdateRequired(WhitelistAccessory whitelistAccessory) {
        // Same rule as the configuration and software checks, keyed on FIRMWARE; all three are
        // true at once if the component set names all three.
        if (configuration.getUpdateBehavior() == MockConfiguration.AccessoryUpdateBehavior.UPDATE_AVAILABLE_AND_REQUIRED) {
            return configuration.getUpdateRequirementComponents().contains(AccessoryUpdateRequirementComponent.FIRMWARE);
        }
        return false;
    }

    @Override
    public EncryptionDetails getEncryptionDetails() {
        // Reads the active configuration afresh instead of the field, so a configuration switched
        // after construction is reflected here.
        MockConfiguration configuration = DefaultMockConfiguration.getActiveConfiguration();
        if (configuration.getUpdateBehavior() == MockConfiguration.AccessoryUpdateBehavior.UPDATE_AVAILABLE_AND_REQUIRED) {
            // A required SECURITY update reports NOT_INITIALIZED for all three states; every other
            // case reports READY.
            if (configuration.getUpdateRequirementComponents().contains(AccessoryUpdateRequirementComponent.SECURITY)) {
                return new EncryptionDetails(EncryptionDetailsState.NOT_INITIALIZED, EncryptionDetailsState.NOT_INITIALIZED, EncryptionDetailsState.NOT_INITIALIZED);
            }
        }

        // A new object is returned on every call, READY for all three states.
        return new EncryptionDetails(EncryptionDetailsState.READY, EncryptionDetailsState.READY, EncryptionDetailsState.READY);
    }

    @Override
    public AccessoryComponent getAccessoryComponent(AccessoryComponentType type) {
        // Each call builds a fresh component, so listeners added to one returned printer are not
        // held by the next one. Types other than TIPPING and PRINTER yield null, which callers
        // must handle.
        switch (type) {
            case TIPPING:
                return new MockTippingAccessoryComponent();
            case PRINTER:
                return new MockPrinterComponent();
            default:
                return null;
        }
    }

}
