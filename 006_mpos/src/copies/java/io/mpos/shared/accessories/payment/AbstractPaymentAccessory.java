/*
 * Base class for a card payment terminal that keeps shared state and passes its work on to the
 * module objects held in its fields. Both constructors start the accessory in UNKNOWN state with
 * no key injection support, new encryption details, and feature and requirement sets holding only
 * NONE. The module fields stay null here, so a subclass must assign them. The display calls and
 * setIdleScreenText with null text go through the display module, so it must be set before they
 * run. propagateAccessoryState stores the new state and then posts it on the event bus, while
 * setAccessoryState only stores it.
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
import io.mpos.shared.accessories.modules.DisplayHtmlData;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.providercomponent.AccessoryStateChangedBusEvent;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.workflows.WorkflowInteraction;
import io.mpos.shared.workflows.accessory.ConfigurationItem;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

public abstract class AbstractPaymentAccessory extends AbstractAccessory implements PaymentAccessory {

    /**
     * Both sets start as EnumSet.of(NONE); amountConfirmationRequired checks the requirements set,
     * so a subclass must add AMOUNT_CONFIRMATION for that check to return true.
     */
    protected EnumSet<PaymentAccessoryFeatures> mPaymentAccessoryFeatures;
    protected EnumSet<PaymentAccessoryRequirement> mPaymentAccessoryRequirements;
    protected EncryptionKeyInjectionStrategy mEncryptionKeyInjectionStrategy;
    /**
     * Written only through setAccessoryState and propagateAccessoryState; starts as UNKNOWN.
     */
    protected AccessoryState mState;
    /**
     * None of the module fields is set by the constructors; the getters return them as they are,
     * and displayText and displayIdleScreen call displayModule directly.
     */
    protected AbstractSystemModule systemModule;
    protected AbstractStatusModule statusModule;
    protected AbstractSecurityModule securityModule;
    protected AbstractLogModule logModule;
    protected AbstractDisplayModule displayModule;
    protected AbstractCardProcessingModule cardProcessingModule;
    protected AbstractInteractionModule interactionModule;
    protected EncryptionDetails mEncryptionDetails;
    protected boolean mCardPresent;
    /** This property indicates whether the type of a tap-payment is provided by the accessory or not. If the value is true, then the type is provided
     * by the accessory, if it's false then you have to get the type from the payment card.
     */
    protected boolean mTypeProvidedByAccessory;
    /** See {@link #showIdleScreenTimerAfterCardRemoval} */
    protected boolean mShowIdleScreenTimerAfterCardRemoval;
    /**
     * setCurrentConfiguration stores the caller's set itself, so later changes the caller makes to
     * that set show here.
     */
    protected Set<ConfigurationItem> mCurrentConfiguration;
    protected DefaultAccessoryUpdateRequirement mUpdateRequirement;
    /**
     * Null until setIdleScreenText runs; getIdleScreenText returns the array that was stored last.
     */
    protected String[] mIdleScreenText;
    protected WhitelistAccessory mWhitelistAccessory;

    private WorkflowInteraction mWorkflowInteraction;

    /**
     * Lets a caller create a concrete accessory bound to a given communication module without
     * naming the subclass.
     */
    public interface Builder {
        abstract AbstractPaymentAccessory build(CommunicationModule communicationModule);
    }

    protected AbstractPaymentAccessory(CommunicationModule communicationModule) {
        super(communicationModule);
        mState = AccessoryState.UNKNOWN;
        mEncryptionKeyInjectionStrategy = EncryptionKeyInjectionStrategy.NOT_SUPPORTED;
        mEncryptionDetails = new EncryptionDetails();
        mPaymentAccessoryFeatures = EnumSet.of(PaymentAccessoryFeatures.NONE);
        mPaymentAccessoryRequirements = EnumSet.of(PaymentAccessoryRequirement.NONE);
        mCardPresent = false;
        mTypeProvidedByAccessory = false;
    }

    /**
     * Sets the same defaults as the other constructor; the only difference is that the locale is
     * handed to the superclass.
     */
    protected AbstractPaymentAccessory(CommunicationModule communicationModule, Locale locale){
        super(communicationModule, locale);
        mState = AccessoryState.UNKNOWN;
        mEncryptionKeyInjectionStrategy = EncryptionKeyInjectionStrategy.NOT_SUPPORTED;
        mEncryptionDetails = new EncryptionDetails();
        mPaymentAccessoryFeatures = EnumSet.of(PaymentAccessoryFeatures.NONE);
        mPaymentAccessoryRequirements = EnumSet.of(PaymentAccessoryRequirement.NONE);
        mCardPresent = false;
        mTypeProvidedByAccessory = false;
    }

    /**
     * Returns the stored set itself, not a copy, so a caller that changes it changes this
     * accessory's features.
     */
    public EnumSet<PaymentAccessoryFeatures> getPaymentAccessoryFeatures() {
        return mPaymentAccessoryFeatures;
    }

    public EnumSet<PaymentAccessoryRequirement> getPaymentAccessoryRequirements() {
        return mPaymentAccessoryRequirements;
    }

    public EncryptionKeyInjectionStrategy getEncryptionKeyInjectionStrategy() {
        return mEncryptionKeyInjectionStrategy;
    }

    public AccessoryState getState() {
        return mState;
    }

    @Override
    public void displayText(String[] text, GenericOperationSuccessFailureListener<Accessory, String[]> listener) {
        displayModule.displayText(text, listener);
    }

    @Override
    public void displayText(DisplayHtmlData text, GenericOperationSuccessFailureListener<Accessory, String[]> listener) {
        // only the plain text is shown here; subclasses may display the html document
        displayModule.displayText(text.getText(), listener);
    }

    /**
     * Wraps the caller's listener: the module reports success and failure with the accessory, and
     * each outcome is logged before it is passed on as a bare success() or failure(error). The
     * listener is called in both branches without a check, so it must not be null.
     */
    @Override
    public void displayIdleScreen(final PaymentAccessoryDisplayActionListener listener) {
        displayModule.displayIdleScreen(new DisplayIdleScreenListener() {
            @Override
            public void success(Accessory accessory) {
                Log.d("AbstractAccessory", "Displayed idle screen successfully");
                listener.success();
            }

            @Override
            public void failure(Accessory accessory, MposError error) {
                Log.d("AbstractAccessory", "Failed to display idle screen");
                listener.failure(error);
            }
        });
    }

    public AbstractSystemModule getSystemModule() {
        return systemModule;
    }

    public AbstractStatusModule getStatusModule() {
        return statusModule;
    }

    public AbstractSecurityModule getSecurityModule() {
        return securityModule;
    }

    public AbstractLogModule getLogModule() {
        return logModule;
    }

    public AbstractDisplayModule getDisplayModule() {
        return displayModule;
    }

    public AbstractCardProcessingModule getCardProcessingModule() {
        return cardProcessingModule;
    }

    public AbstractInteractionModule getInteractionModule() {
        return interactionModule;
    }

    public boolean isCardPresent() {
        return mCardPresent;
    }

    @Override
    public boolean isTypeProvidedByAccessory() {
        return mTypeProvidedByAccessory;
    }

    /**
     * Only stores the flag in this class.
     */
    @Override
    public void showIdleScreenTimerAfterCardRemoval(boolean show) {
        mShowIdleScreenTimerAfterCardRemoval = show;
    }

    /**
     * The state is stored before the event is posted, so a subscriber that calls getState on this
     * accessory while handling the event sees the new value.
     */
    public void propagateAccessoryState(AccessoryState state) {
        setAccessoryState(state);
        BusProvider.getInstance().post(new AccessoryStateChangedBusEvent(this, state));
    }

    /**
     * Stores the state without posting an event, so bus subscribers are not told of the change.
     */
    public void setAccessoryState(AccessoryState state) {
        mState = state;
    }

    public EncryptionDetails getEncryptionDetails() {
        return mEncryptionDetails;
    }

    public void setEncryptionDetails(EncryptionDetails encryptionDetails) {
        mEncryptionDetails = encryptionDetails;
    }

    /**
     * Each check gets the whitelist entry as an argument instead of reading mWhitelistAccessory.
     */
    public abstract boolean configurationUpdateRequired(WhitelistAccessory whitelistAccessory);

    public abstract boolean softwareUpdateRequired(WhitelistAccessory whitelistAccessory);

    public abstract boolean firmwareUpdateRequired(WhitelistAccessory whitelistAccessory);

    public DefaultAccessoryUpdateRequirement getUpdateRequirement() {
        return mUpdateRequirement;
    }

    /**
     * Builds a new set on each call holding FIRMWARE, SOFTWARE and CONFIGURATION, so a caller that
     * changes the result affects no other caller.
     */
    public EnumSet<AccessoryUpdateRequirementComponent> getComponentsToUpdate() {
        EnumSet<AccessoryUpdateRequirementComponent> updateComponents = EnumSet.of(AccessoryUpdateRequirementComponent.FIRMWARE, AccessoryUpdateRequirementComponent.SOFTWARE, AccessoryUpdateRequirementComponent.CONFIGURATION);
        return updateComponents;
    }

    public void setUpdateRequirement(DefaultAccessoryUpdateRequirement updateRequirement) {
        mUpdateRequirement = updateRequirement;
    }

    public WorkflowInteraction getWorkflowInteraction() {
        return mWorkflowInteraction;
    }

    public void setWorkflowInteraction(WorkflowInteraction workflowInteraction) {
        mWorkflowInteraction = workflowInteraction;
    }

    /**
     * Empty hook; a subclass overrides it to clear state it keeps from one transaction to the
     * next.
     */
    public void resetGlobalStateBeforeTransaction(){
        //nothing to reset by default
    }

    /**
     * Writes mAccessoryType, a field of the superclass.
     */
    public void setType(AccessoryType type) {
        mAccessoryType = type;
    }

    public void setCurrentConfiguration(Set<ConfigurationItem> currentConfiguration) {
        mCurrentConfiguration = currentConfiguration;
    }

    /**
     * True only when the requirements set holds AMOUNT_CONFIRMATION; with the default set of just
     * NONE it returns false.
     */
    public boolean amountConfirmationRequired() {
        return getPaymentAccessoryRequirements().contains(PaymentAccessoryRequirement.AMOUNT_CONFIRMATION);
    }

    @Override
    public String[] getIdleScreenText() {
        return mIdleScreenText;
    }
    /**
     * Passes keepAlive as false, so null text falls back to the plain IDLE prompt.
     */
    @Override
    public void setIdleScreenText(String[] text){
        setIdleScreenText(text, false);
    }

    /**
     * A non-null array is stored as given, even when it is empty. Null text is replaced by
     * localized text: the IDLE_KEEP_ALIVE prompt when keepAlive is true, otherwise IDLE, centered
     * to the display's line width in the accessory's locale. For example, setIdleScreenText(null,
     * true) stores the centered keep-alive lines.
     */
    public void setIdleScreenText(String[] text, boolean keepAlive) {
        if(text != null){
            this.mIdleScreenText = text;
        }else{
            LocalizationPrompt prompt = keepAlive ? LocalizationPrompt.IDLE_KEEP_ALIVE : LocalizationPrompt.IDLE;
            // Reads the line width from the display module, so that module must be set before null
            // text is passed.
            LocalizationPromptParameters localizationPromptParameters = new LocalizationPromptParameters.Builder(prompt)
                    .locale(getLocale())
                    .lineWidth(getDisplayModule().getLineWidth())
                    .build();
            this.mIdleScreenText = LocalizationServer.getInstance().getCenteredLocalizationArray(localizationPromptParameters);
        }
    }

    /**
     * Taken from the communication module on each call, not stored on this accessory.
     */
    @Override
    public AccessoryParameters getAccessoryParameters() {
        return mCommunicationModule.getAccessoryParameters();
    }

    @Override
    public WhitelistAccessory getWhitelistAccessory() {
        return mWhitelistAccessory;
    }

    /**
     * Only stores the entry; the abstract update checks take their own whitelist argument.
     */
    @Override
    public void setWhitelistAccessory(WhitelistAccessory whitelistAccessory) {
        this.mWhitelistAccessory = whitelistAccessory;
    }
}
