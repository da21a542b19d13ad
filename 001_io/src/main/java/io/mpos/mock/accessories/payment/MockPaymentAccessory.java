/*
 * Stands in for a real card terminal. The constructor fills the inherited fields with mock
 * modules, fixed device details, a base feature set and ready encryption state. Later queries are
 * answered from the mock configuration, read at call time: update checks, encryption details, NFC
 * support and which components can be obtained. A test can therefore change behaviour by editing
 * the configuration without recreating the accessory. Connect and disconnect are forwarded to the
 * communication module with this object as its delegate, and incoming data and state changes are
 * only logged.
 */
package io.mpos.mock.accessories.payment;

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
import io.mpos.mock.accessories.DefaultMockConfiguration;
import io.mpos.mock.accessory.cardprocessing.MockCardProcessingModule;
import io.mpos.mock.accessory.cardprocessing.MockInteractionModule;
import io.mpos.mock.accessory.cardprocessing.MockLogModule;
import io.mpos.mock.accessory.cardprocessing.MockNotificationDisplayModule;
import io.mpos.mock.accessory.cardprocessing.MockSecurityModule;
import io.mpos.mock.accessory.cardprocessing.MockStatusModule;
import io.mpos.mock.accessory.cardprocessing.MockSystemModule;
import io.mpos.mock.accessories.payment.components.MockCardComponent;
import io.mpos.mock.accessories.payment.components.MockInteractionComponent;
import io.mpos.mock.accessories.payment.components.MockPrinterAccessoryComponent;
import io.mpos.mock.accessories.payment.components.MockTippingAccessoryComponent;
import io.mpos.shared.accessories.DefaultAccessoryDetails;
import io.mpos.shared.accessories.EncryptionDetails;
import io.mpos.shared.accessories.EncryptionDetailsState;
import io.mpos.shared.accessories.EncryptionKeyInjectionStrategy;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.communicationmodules.CommunicationDelegate;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.specs.helper.ByteHelper;

import java.util.EnumSet;

public final class MockPaymentAccessory extends AbstractPaymentAccessory implements CommunicationDelegate {

    /**
     * Captured at the end of the constructor and used by the feature query, the update checks and
     * the component lookup, while getEncryptionDetails fetches the instance again itself.
     */
    private MockConfiguration configuration;

    public MockPaymentAccessory(CommunicationModule communicationModule) {
        super(communicationModule);

        // Fixed battery values the mock reports: charging, at level 75.
        mAccessoryBatteryState = AccessoryBatteryState.CHARGING;
        mBatteryLevel = 75;
        // Each mock module receives this accessory as its owner.
        mCardProcessingModule = new MockCardProcessingModule(this);
        mDisplayModule = new MockNotificationDisplayModule(this);
        mInteractionModule = new MockInteractionModule(this);
        mLogModule = new MockLogModule(this);
        mSecurityModule = new MockSecurityModule(this);
        mStatusModule = new MockStatusModule(this);
        mSystemModule = new MockSystemModule(this);

        mAccessoryType = AccessoryType.MOCK;
        mAccessoryFamily = AccessoryFamily.MOCK;

        // The details are built with another accessory type's name as their last argument, and the
        // cast below then sets the type to MOCK, so callers reading the type see MOCK.
        mAccessoryDetails = new DefaultAccessoryDetails("999999999", "mock-os", "mock-sw",
                AccessoryType.MIURA_SHUTTLE.name());
        ((DefaultAccessoryDetails) mAccessoryDetails).setAccessoryType(AccessoryType.MOCK);

        // Base feature set. NFC is not in it; getPaymentAccessoryFeatures adds NFC per call when
        // the configuration asks for it.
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

        mEncryptionKeyInjectionStrategy = EncryptionKeyInjectionStrategy.KEY_GENERATION;

        // The card starts absent only for the MAGSTRIPE source; any other source, including a null
        // one, marks it present.
        if ((DefaultMockConfiguration.getInstance().getPaymentAccessorySource()
        		== MockConfiguration.PaymentAccessorySource.MAGSTRIPE)) {
            mCardPresent = false;
        } else {
            mCardPresent = true;
        }

        // All three states are READY at construction. getEncryptionDetails builds a fresh object
        // on each call instead of returning this field.
        mEncryptionDetails = new EncryptionDetails(
        		EncryptionDetailsState.READY,
        		EncryptionDetailsState.READY,
        		EncryptionDetailsState.READY);

        configuration = DefaultMockConfiguration.getInstance();
    }

	@Override
	public final EnumSet<PaymentAccessoryFeatures> getPaymentAccessoryFeatures() {
		// A new set is built on every call, so adding NFC never changes the stored base set. NFC
		// is added first if it is among the configured extra features, and then everything the
		// superclass reports is added.
		EnumSet<PaymentAccessoryFeatures> features = EnumSet.noneOf(PaymentAccessoryFeatures.class);
		if (configuration.getPaymentAccessoryExtraFeatures().contains(
				MockConfiguration.PaymentAccessoryExtraFeature.NFC)) {
			features.add(PaymentAccessoryFeatures.NFC);
		}
		features.addAll(super.getPaymentAccessoryFeatures());
		return features;
	}

	@Override
	public final void displayText(GenericOperationSuccessFailureListener<Accessory, String[]> genericListener, String[]
			lines) {
		DefaultMockConfiguration mockConfiguration = (DefaultMockConfiguration) this.configuration;
		super.displayText(genericListener, lines);
	}

	@Override
	public final void displayIdleScreen(PaymentAccessoryDisplayActionListener actionListener) {
		DefaultMockConfiguration mockConfiguration = (DefaultMockConfiguration) this.configuration;
		super.displayIdleScreen(actionListener);
	}

	@Override
    public final boolean configurationUpdateRequired(WhitelistAccessory whitelistAccessory) {
        // An update is reported only under UPDATE_AVAILABLE_AND_REQUIRED, and then only for
        // components in the configured requirement set. For example, with components {SOFTWARE}
        // this method returns false while softwareUpdateRequired returns true. The whitelist
        // argument is not consulted.
        if (configuration.getUpdateBehavior() == MockConfiguration.AccessoryUpdateBehavior.UPDATE_AVAILABLE_AND_REQUIRED) {
            return configuration.getUpdateRequirementComponents().contains(AccessoryUpdateRequirementComponent.CONFIGURATION);
        }
        return false;
    }

    @Override
    public final boolean softwareUpdateRequired(WhitelistAccessory whitelistAccessory) {
        // Same rule as the configuration check, applied to the SOFTWARE component.
        if (configuration.getUpdateBehavior() == MockConfiguration.AccessoryUpdateBehavior.UPDATE_AVAILABLE_AND_REQUIRED) {
            return configuration.getUpdateRequirementComponents().contains(AccessoryUpdateRequirementComponent.SOFTWARE);
        }
        return false;
    }

    @Override
    public final boolean firmwareUpdateRequired(WhitelistAccessory whitelistAccessory) {
        // Same rule again, applied to the FIRMWARE component.
        if (configuration.getUpdateBehavior() == MockConfiguration.AccessoryUpdateBehavior.UPDATE_AVAILABLE_AND_REQUIRED) {
            return configuration.getUpdateRequirementComponents().contains(AccessoryUpdateRequirementComponent.FIRMWARE);
        }
        return false;
    }

    /**
     * Empty: abort requests are not passed on to the mock modules.
     */
    @Override
    public final void modulesShouldAbort() {
    }

    @Override
    public final void connect(SuccessFailureListener listener) {
        // Passes this object as the CommunicationDelegate, so any callbacks the module makes
        // arrive at onIncomingData and connectionStateChanged below.
        this.mCommunicationModule.connect(this, listener);
    }

    @Override
    public final void disconnect(SuccessFailureListener listener) {
        this.mCommunicationModule.disconnect(listener);
    }

    @Override
    public final void onIncomingData(byte[] data) {
        // Only logs the bytes as hex; the data is neither parsed nor queued.
        Log.t("MockPaymentAccessory", "Got incoming data: " + ByteHelper.toHexString(data));
    }

    @Override
    public final void connectionStateChanged(AccessoryConnectionState connectionState) {
        Log.t("MockPaymentAccessory", "Connection state changed: " + connectionState);
    }

    /**
     * Empty: the mock processes no queued data.
     */
    @Override
    protected final void handleQueuedData() {
    }

	@Override
	public final EncryptionDetails getEncryptionDetails() {
	    MockConfiguration configuration = DefaultMockConfiguration.getInstance();
	    // Security counts as needing an update only when both conditions hold. In that case all
	    // three states are NOT_INITIALIZED; otherwise all three are READY.
	    if (configuration.getUpdateBehavior() == MockConfiguration.AccessoryUpdateBehavior.UPDATE_AVAILABLE_AND_REQUIRED
		    && configuration.getUpdateRequirementComponents().contains(AccessoryUpdateRequirementComponent.SECURITY)) {


		return new EncryptionDetails(EncryptionDetailsState.NOT_INITIALIZED, EncryptionDetailsState.NOT_INITIALIZED,
			EncryptionDetailsState.NOT_INITIALIZED);

	    } else {
	        return new EncryptionDetails(EncryptionDetailsState.READY, EncryptionDetailsState.READY,
                EncryptionDetailsState.READY);
	    }
	}

    @Override
    public final AccessoryComponent getAccessoryComponent(AccessoryComponentType type) {
        // An unsupported type returns null before any component is created. A supported type gets
        // a new instance per call, so state such as an interaction abort flag is not shared
        // between lookups. A supported type outside the four cases below also yields null.
        EnumSet<AccessoryComponentType> supportedAccessoryComponentTypes = configuration.getSupportedAccessoryComponentTypes();
        if(!supportedAccessoryComponentTypes.contains(type)) {
            return null;
        }

        switch(type) {
            case CARD:
                return new MockCardComponent();
            case INTERACTION:
                return new MockInteractionComponent();
            case PRINTER:
                return new MockPrinterAccessoryComponent();
            case TIPPING:
                return new MockTippingAccessoryComponent();
        }

        return null;
    }
}
