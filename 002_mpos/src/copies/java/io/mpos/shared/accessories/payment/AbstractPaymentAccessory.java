/*
 * Base class for payment accessories. It holds the feature and requirement sets, state, card
 * presence, idle screen text, update requirement, encryption details and the module instances.
 * Display calls are forwarded to the display module, and its callbacks are translated into the
 * caller's listener. State can be changed silently with setAccessoryState, or changed and
 * announced on the event bus with propagateAccessoryState. The module fields are never assigned
 * here, so subclasses must fill them before the getters or display methods are used.
 */
package io.mpos.shared.accessories.payment;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.accessories.payment.PaymentAccessoryFeatures;
import io.mpos.accessories.payment.listener.PaymentAccessoryDisplayActionListener;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.AbstractAccessory;
import io.mpos.shared.accessories.DefaultAccessoryUpdateRequirement;
import io.mpos.shared.accessories.EncryptionDetails;
import io.mpos.shared.accessories.PaymentAccessoryRequirement;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.AbstractDisplayModule;
import io.mpos.shared.accessories.modules.AbstractInteractionModule;
import io.mpos.shared.accessories.modules.AbstractLogModule;
import io.mpos.shared.accessories.modules.AbstractSecurityModule;
import io.mpos.shared.accessories.modules.AbstractStatusModule;
import io.mpos.shared.accessories.modules.AbstractSystemModule;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.providercomponent.AccessoryStateChangedBusEvent;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.workflows.WorkflowInteraction;
import io.mpos.shared.workflows.accessory.ConfigurationItem;

import java.util.EnumSet;
import java.util.Set;

public abstract class AbstractPaymentAccessory extends AbstractAccessory implements PaymentAccessory {

    /**
     * Starts as just NONE. The field is protected and mutable, so subclasses can change it to
     * match the device.
     */
    protected EnumSet<PaymentAccessoryFeatures> mPaymentAccessoryFeatures = EnumSet.of(PaymentAccessoryFeatures.NONE);
    /**
     * amountConfirmationRequired checks this set for AMOUNT_CONFIRMATION.
     */
    protected EnumSet<PaymentAccessoryRequirement> mPaymentAccessoryRequirements = EnumSet.of(PaymentAccessoryRequirement.NONE);
    protected AccessoryState mState = AccessoryState.UNKNOWN;
    /**
     * GenericInteractionModule fetches this through getWorkflowInteraction to request user
     * selections, so it must be set first.
     */
    private WorkflowInteraction mWorkflowInteraction;
    protected boolean mCardPresent = false;
    protected boolean mTypeProvidedByAccessory = false;
    protected boolean mShowIdleScreenTimerAfterCardRemoval;
    protected DefaultAccessoryUpdateRequirement mUpdateRequirement;
    /**
     * Created up front, so getEncryptionDetails returns an object even before a subclass fills in
     * any details.
     */
    protected EncryptionDetails mEncryptionDetails = new EncryptionDetails();
    protected Set<ConfigurationItem> mCurrentConfiguration;
    protected String[] mIdleScreenText;
    /**
     * None of the module fields are set in this class. Until a subclass assigns them, the getters
     * return null and displayText or displayIdleScreen throw NullPointerException.
     */
    protected AbstractCardProcessingModule mCardProcessingModule;
    protected AbstractDisplayModule mDisplayModule;
    protected AbstractInteractionModule mInteractionModule;
    protected AbstractLogModule mLogModule;
    protected AbstractSecurityModule mSecurityModule;
    protected AbstractStatusModule mStatusModule;
    protected AbstractSystemModule mSystemModule;

    protected AbstractPaymentAccessory(CommunicationModule communicationModule) {
        super(communicationModule);
    }

    @Override
    public EnumSet<PaymentAccessoryFeatures> getPaymentAccessoryFeatures() {
        return mPaymentAccessoryFeatures;
    }

    public EnumSet<PaymentAccessoryRequirement> getPaymentAccessoryRequirements() {
        return mPaymentAccessoryRequirements;
    }

    @Override
    public AccessoryState getState() {
        return mState;
    }

    @Override
    public void displayText(final GenericOperationSuccessFailureListener<Accessory, String[]> listener, String[] text) {
        // The wrapper relays both callbacks unchanged, passing along the accessory and text that
        // the display module reports.
        mDisplayModule.displayText(text, new GenericOperationSuccessFailureListener<Accessory, String[]>() {
            @Override
            public void onOperationSuccess(Accessory accessory, String[] text) {
                listener.onOperationSuccess(accessory, text);
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError mposError) {
                listener.onOperationFailure(accessory, mposError);
            }
        });
    }

    @Override
    public void displayIdleScreen(final PaymentAccessoryDisplayActionListener listener) {
        // The display module's listener receives the accessory, but the caller's listener takes
        // none, so the accessory is dropped here.
        mDisplayModule.displayIdleScreen(new DisplayIdleScreenListener() {
            @Override
            public void success(Accessory accessory) {
                listener.success();
            }

            @Override
            public void failure(Accessory accessory, MposError mposError) {
                listener.failure(mposError);
            }
        });
    }

    @Override
    public AbstractSystemModule getSystemModule() {
        return mSystemModule;
    }

    @Override
    public AbstractStatusModule getStatusModule() {
        return mStatusModule;
    }

    @Override
    public AbstractSecurityModule getSecurityModule() {
        return mSecurityModule;
    }

    @Override
    public AbstractLogModule getLogModule() {
        return mLogModule;
    }

    @Override
    public AbstractDisplayModule getDisplayModule() {
        return mDisplayModule;
    }

    @Override
    public AbstractCardProcessingModule getCardProcessingModule() {
        return mCardProcessingModule;
    }

    @Override
    public AbstractInteractionModule getInteractionModule() {
        return mInteractionModule;
    }

    @Override
    public boolean isCardPresent() {
        return mCardPresent;
    }

    @Override
    public boolean isTypeProvidedByAccessory() {
        return mTypeProvidedByAccessory;
    }

    @Override
    public void showIdleScreenTimerAfterCardRemoval(boolean showIdleScreenTimer) {
        this.mShowIdleScreenTimerAfterCardRemoval = showIdleScreenTimer;
    }

    /**
     * The stored state is updated before the AccessoryStateChangedBusEvent is posted, so
     * subscribers that call getState see the new value.
     */
    public void propagateAccessoryState(AccessoryState newState) {
        setAccessoryState(newState);
        BusProvider.getInstance().post(new AccessoryStateChangedBusEvent(this, newState));
    }

    /**
     * This changes the state without posting an event. Use propagateAccessoryState when
     * subscribers must be told.
     */
    public void setAccessoryState(AccessoryState newState) {
        mState = newState;
    }

    public abstract boolean configurationUpdateRequired(WhitelistAccessory currentAccessory);

    public abstract boolean softwareUpdateRequired(WhitelistAccessory currentAccessory);

    public abstract boolean firmwareUpdateRequired(WhitelistAccessory currentAccessory);

    public EncryptionDetails getEncryptionDetails() {
        return mEncryptionDetails;
    }

    public DefaultAccessoryUpdateRequirement getUpdateRequirement() {
        return mUpdateRequirement;
    }

    /**
     * Always returns all three components, whatever the stored update requirement holds.
     */
    public EnumSet<AccessoryUpdateRequirementComponent> getComponentsToUpdate() {
        return EnumSet.of(AccessoryUpdateRequirementComponent.FIRMWARE, AccessoryUpdateRequirementComponent.SOFTWARE, AccessoryUpdateRequirementComponent.CONFIGURATION);
    }

    public void setUpdateRequirement(DefaultAccessoryUpdateRequirement updateRequirement) {
        this.mUpdateRequirement = updateRequirement;
    }

    @Override
    public WorkflowInteraction getWorkflowInteraction() {
        return mWorkflowInteraction;
    }

    @Override
    public void setWorkflowInteraction(WorkflowInteraction workflowInteraction) {
        this.mWorkflowInteraction = workflowInteraction;
    }

    @Override
    public void setType(AccessoryType accessoryType) {
        this.mAccessoryType = accessoryType;
    }

    public void setCurrentConfiguration(Set<ConfigurationItem> configuration) {
        mCurrentConfiguration = configuration;
    }

    public boolean amountConfirmationRequired() {
        return getPaymentAccessoryRequirements().contains(PaymentAccessoryRequirement.AMOUNT_CONFIRMATION);
    }

    @Override
    public String[] getIdleScreenText() {
        return mIdleScreenText;
    }

    @Override
    public void setIdleScreenText(String[] idleScreenText) {
        // Passes cardRemoved as false, so a null text falls back to the IDLE prompt rather than
        // IDLE_KEEP_ALIVE.
        this.setIdleScreenText(idleScreenText, false);
    }

    public void setIdleScreenText(String[] idleScreenText, boolean cardRemoved) {
        // A non-null array is stored as given. Null asks for the localized default text instead.
        if (idleScreenText != null) {
            mIdleScreenText = idleScreenText;
        } else {
            LocalizationPrompt prompt = cardRemoved ? LocalizationPrompt.IDLE_KEEP_ALIVE : LocalizationPrompt.IDLE;
            // Centers the prompt for the accessory locale using the display module's line width.
            // The display module must therefore be assigned before this is called with null text.
            mIdleScreenText = LocalizationServer.getInstance().getCenteredLocalizationArray(this.getLocale(), this.getDisplayModule().getLineWidth(), prompt);
        }
    }

    @Override
    public AccessoryParameters getAccessoryParameters() {
        // Parameters come from the communication module passed to the constructor.
        return mCommunicationModule.getAccessoryParameters();
    }
}
