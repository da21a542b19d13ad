/*
 * Base class for payment accessories that holds the per-device state the rest of the SDK reads:
 * feature and requirement sets, connection state, the module objects that do display, card,
 * security, status, system, log and interaction work, and the update, whitelist and workflow
 * references. Display calls are forwarded to the display module through listener adapters. The
 * display module must therefore be assigned before displayText, displayIdleScreen or
 * setIdleScreenText with null text are used. A state change made through propagateAccessoryState
 * is both stored and broadcast on the event bus, while setAccessoryState only stores it. Concrete
 * accessories decide whether configuration, software or firmware updates are needed for a given
 * whitelist entry.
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
import io.mpos.shared.accessories.EncryptionKeyInjectionStrategy;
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

    protected AbstractPaymentAccessory(CommunicationModule pCommunicationModule) {
        super(pCommunicationModule);
    }

    /**
     * Starts as {NONE} rather than empty. The field is public and the getter returns this same
     * set, so a change made through either is seen by every reader.
     */
    public EnumSet<PaymentAccessoryFeatures> mPaymentAccessoryFeatures = EnumSet.of(PaymentAccessoryFeatures.NONE);
    /**
     * Same pattern as the feature set; amountConfirmationRequired reads this set.
     */
    public EnumSet<PaymentAccessoryRequirement> mPaymentAccessoryRequirements = EnumSet.of(PaymentAccessoryRequirement.NONE);
    /**
     * Stays NOT_SUPPORTED unless something assigns another strategy.
     */
    protected EncryptionKeyInjectionStrategy mEncryptionKeyInjectionStrategy = EncryptionKeyInjectionStrategy.NOT_SUPPORTED;
    /**
     * Stays UNKNOWN until setAccessoryState or propagateAccessoryState runs.
     */
    protected AccessoryState mState = AccessoryState.UNKNOWN;

    public EncryptionDetails mEncryptionDetails = new EncryptionDetails();
    /**
     * Module fields are null until assigned; the getters return them as they are, and the display
     * methods call mDisplayModule directly.
     */
    protected AbstractCardProcessingModule mCardProcessingModule;
    public AbstractDisplayModule mDisplayModule;
    protected AbstractInteractionModule mInteractionModule;
    protected AbstractLogModule mLogModule;
    public AbstractSecurityModule mSecurityModule;
    public AbstractStatusModule mStatusModule;
    public AbstractSystemModule mSystemModule;
    protected DefaultAccessoryUpdateRequirement mUpdateRequirement;
    public boolean mCardPresent = false;
    protected boolean mTypeProvidedByAccessory = false;
    /**
     * Only written by showIdleScreenTimerAfterCardRemoval; nothing in this class reads it.
     */
    public boolean mShowIdleScreenTimerAfterCardRemoval;
    /**
     * Null until setWorkflowInteraction is called, and passing null resets it.
     */
    private WorkflowInteraction mWorkflowInteraction;

    /**
     * setCurrentConfiguration stores the caller's set reference in place of the old one.
     */
    protected Set<ConfigurationItem> mCurrentConfiguration;

    @Override
    public EnumSet<PaymentAccessoryFeatures> getPaymentAccessoryFeatures() {
        return mPaymentAccessoryFeatures;
    }

    public EnumSet<PaymentAccessoryRequirement> getPaymentAccessoryRequirements() {
        return mPaymentAccessoryRequirements;
    }

    public EncryptionKeyInjectionStrategy getEncryptionKeyInjectionStrategy() {
        return mEncryptionKeyInjectionStrategy;
    }

    @Override
    public AccessoryState getState() {
        return mState;
    }

    @Override
    public void displayText(final GenericOperationSuccessFailureListener<Accessory, String[]> listener, String[] pText) {
        // Wraps the caller's listener so the display module's callbacks reach it with the same
        // target and text; a null mDisplayModule throws NullPointerException before any text is
        // sent.
        mDisplayModule.displayText(pText, new GenericOperationSuccessFailureListener<Accessory, String[]>() {
            @Override
            public void onOperationSuccess(Accessory pTarget, String[] pData) {
                listener.onOperationSuccess(pTarget, pData);
            }

            @Override
            public void onOperationFailure(Accessory pTarget, MposError pError) {
                listener.onOperationFailure(pTarget, pError);
            }
        });
    }

    @Override
    public void displayIdleScreen(final PaymentAccessoryDisplayActionListener listener) {
        // Adapts the display module's listener to the payment-accessory listener by dropping the
        // Accessory argument; success and failure pass straight through.
        mDisplayModule.displayIdleScreen(new DisplayIdleScreenListener() {
            @Override
            public void success(Accessory pAccessory) {
                listener.success();
            }

            @Override
            public void failure(Accessory pAccessory, MposError pError) {
                listener.failure(pError);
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
    public void showIdleScreenTimerAfterCardRemoval(boolean showTimer) {
        mShowIdleScreenTimerAfterCardRemoval = showTimer;
    }

    /**
     * Stores the state before posting AccessoryStateChangedBusEvent, so a subscriber that calls
     * getState sees the new value.
     */
    public void propagateAccessoryState(AccessoryState pState) {
        setAccessoryState(pState);
        BusProvider.getInstance().post(new AccessoryStateChangedBusEvent(this, pState));
    }

    /**
     * Stores without posting, so bus subscribers are not told; use propagateAccessoryState when
     * they must be.
     */
    public void setAccessoryState(AccessoryState pState) {
        mState = pState;
    }

    /**
     * Each of these three checks is left to the concrete accessory and answers for one component,
     * matching the three components returned by getComponentsToUpdate.
     */
    public abstract boolean configurationUpdateRequired(WhitelistAccessory pWhitelistAccessory);

    public abstract boolean softwareUpdateRequired(WhitelistAccessory pWhitelistAccessory);

    public abstract boolean firmwareUpdateRequired(WhitelistAccessory pWhitelistAccessory);

    /**
     * Hook for implementations to reset their state before a transaction.
     */
    public void resetGlobalStateBeforeTransaction() {
        // no-op
    }


    public EncryptionDetails getEncryptionDetails() {
        return mEncryptionDetails;
    }

    public DefaultAccessoryUpdateRequirement getUpdateRequirement() {
        return mUpdateRequirement;
    }

    /**
     * Builds a new set on every call holding all three components, so a caller can change it
     * without affecting later calls.
     */
    public EnumSet<AccessoryUpdateRequirementComponent> getComponentsToUpdate() {
        return EnumSet.of(AccessoryUpdateRequirementComponent.FIRMWARE, AccessoryUpdateRequirementComponent.SOFTWARE,
                AccessoryUpdateRequirementComponent.CONFIGURATION);
    }

    public void setUpdateRequirement(DefaultAccessoryUpdateRequirement pUpdateRequirement) {
        mUpdateRequirement = pUpdateRequirement;
    }

    /**
     * Gets the {@link WorkflowInteraction} used for user interaction.
     *
     * @return the workflow or null if the workflow is not set.
     */
    @Override
    public WorkflowInteraction getWorkflowInteraction() {
        return mWorkflowInteraction;
    }

    /**
     *
     * @param pWorkflowInteraction the workflow interaction to set or null to reset.
     */
    @Override
    public void setWorkflowInteraction(WorkflowInteraction pWorkflowInteraction) {
        mWorkflowInteraction = pWorkflowInteraction;
    }

    @Override
    public void setType(AccessoryType pType) {
        // Overwrites the type kept in the inherited mAccessoryType field.
        this.mAccessoryType = pType;
    }

    public void setCurrentConfiguration(Set<ConfigurationItem> pCurrentConfiguration) {
        this.mCurrentConfiguration = pCurrentConfiguration;
    }

    public boolean amountConfirmationRequired() {
        // True only when AMOUNT_CONFIRMATION is in the requirement set; with the default {NONE} it
        // is false.
        return getPaymentAccessoryRequirements().contains(PaymentAccessoryRequirement.AMOUNT_CONFIRMATION);
    }

    protected String[] mIdleScreenText;

    @Override
    public String[] getIdleScreenText() {
        return mIdleScreenText;
    }

    @Override
    public void setIdleScreenText(String[] pText) {
        // Delegates with keep-alive false, so null text yields the plain IDLE prompt.
        this.setIdleScreenText(pText, false);
    }

    public void setIdleScreenText(String[] pText, boolean pShowKeepAliveText) {
        // Non-null text is stored as given, even an empty array.
        if (pText != null) {
            mIdleScreenText = pText;
        } else {
            // Null text falls back to a localized prompt, IDLE_KEEP_ALIVE when pShowKeepAliveText
            // is true and otherwise IDLE, centered to the display module's line width for the
            // accessory's locale; this path needs mDisplayModule to be set.
            LocalizationPrompt prompt = pShowKeepAliveText ? LocalizationPrompt.IDLE_KEEP_ALIVE: LocalizationPrompt.IDLE;
            mIdleScreenText = ((LocalizationServer.getInstance().getCenteredLocalizationArray(getLocale(), getDisplayModule().getLineWidth(), prompt)));
        }
    }


    @Override
    public AccessoryParameters getAccessoryParameters() {
        // Parameters come from the communication module held by the superclass, not from a field
        // of this class.
        return mCommunicationModule.getAccessoryParameters();
    }

    /**
     * Set through setWhitelistAccessory; the abstract update checks take a whitelist entry as a
     * parameter instead of reading this field.
     */
    protected WhitelistAccessory mWhitelistAccessory;

    @Override
    public WhitelistAccessory getWhitelistAccessory() {
        return mWhitelistAccessory;
    }

    @Override
    public void setWhitelistAccessory(WhitelistAccessory pWhitelistAccessory) {
        mWhitelistAccessory = pWhitelistAccessory;
    }
}
