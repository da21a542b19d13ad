/*
 * Base for provider implementations: the constructor wires platform services (event dispatcher,
 * assets, logging, localization) from one PlatformToolkit, and the class then holds the provider's
 * accessory set, supported actions and locale. Every listener add and remove call is forwarded to
 * a single InternalEventQueue, so the queue holds all subscriptions, and hardReset works through
 * it. Subclasses must supply the provider mode, the supported actions, and the transaction,
 * accessory and query processors, which stay null or empty here. Subclasses must also implement
 * the reaction to accessory disconnects. The locale lives in a static field, so it is shared by
 * every provider instance in the process.
 */
package io.mpos.shared.provider;

import io.mpos.localization.LocaleLocalizationToolbox;
import io.mpos.operations.AccessoryOperations;
import io.mpos.operations.FilterOperations;
import io.mpos.operations.ProviderUrls;
import io.mpos.operations.TransactionOperations;
import io.mpos.accessories.Accessory;
import io.mpos.platform.LocalizationToolbox;
import io.mpos.platform.PlatformToolkit;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderWithServerSubsystem;
import io.mpos.provider.listener.AccessoryComponentListener;
import io.mpos.provider.listener.AccessoryConnectionStateListener;
import io.mpos.provider.listener.AccessoryProvisionListener;
import io.mpos.provider.listener.AccessoryUpdateListener;
import io.mpos.provider.listener.CaptureTransactionListener;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.provider.listener.QueryTransactionsListener;
import io.mpos.provider.listener.RefundTransactionListener;
import io.mpos.provider.listener.SendCustomerReceiptListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.provider.listener.TransactionLookupWithSessionIdentifierListener;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.provider.listener.TransactionRegisterListener;
import io.mpos.shared.accessories.AbstractAccessory;
import io.mpos.shared.helper.AssetsHandler;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.listener.InternalEventQueue;
import io.mpos.transactions.TransactionAction;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public abstract class AbstractProvider implements ProviderWithServerSubsystem {

    /**
     * Key under which the platform logger is registered with Log in the constructor.
     */
    private static final String DEFAULT_LOGGER_KEY = "DEFAULT_LOGGER";

    /**
     * Starts as an empty EnumSet; subclasses add the actions they support, and getSupportedActions
     * hands out this same mutable set.
     */
    protected EnumSet<TransactionAction> mSupportedActions;

    /**
     * Not assigned in this class; it stays null until a subclass sets it.
     */
    protected ProviderMode mProviderMode;

    /**
     * Wrapped with Collections.synchronizedSet, so single add and remove calls from different
     * threads are serialized, but iterating it still needs a synchronized block on the set.
     */
    protected Set<Accessory> mAccessories;

    protected LocaleLocalizationToolbox mLocalizationToolbox;

    protected PlatformToolkit mPlatformToolkit;
    /**
     * The three processors are never created in this class; they are null until a subclass assigns
     * them.
     */
    protected TransactionOperations mTransactionProcessor;
    protected AccessoryOperations mAccessoryProcessor;
    protected FilterOperations mTransactionQueryProcessor;


    /**
     * Holds every listener type for the provider; it is created in the constructor on the
     * platform's event dispatcher, before any add call can reach it.
     */
    protected InternalEventQueue mInternalEventQueue;
    /**
     * Final and created once in the constructor, so all code using this provider sees the same
     * instance.
     */
    protected final ProviderUrls mServiceConfig;

    /**
     * Static, so it is shared across all instances: each new provider overwrites it with the
     * device locale, and setLocale overwrites it again.
     */
    public static Locale sLocale;

    /**
     * The event queue is built first so that listener registration works as soon as construction
     * ends. Log.clear runs before Log.init, so the default logger is registered after the reset
     * and not wiped by it. Debug logging follows the toolkit's isDebugBuild flag.
     */
    public AbstractProvider(PlatformToolkit platformToolkit) {
        mSupportedActions = EnumSet.noneOf(TransactionAction.class);
        mAccessories = Collections.synchronizedSet(new HashSet<Accessory>());
        mInternalEventQueue = new InternalEventQueue(platformToolkit.getEventDispatcher());
        // Seeds the shared locale from the device; a later setLocale call replaces it for every
        // instance.
        sLocale = platformToolkit.getDeviceInformation().getLocale();
        AssetsHandler.init(platformToolkit.getAssetsLoader());
        Log.clear();
        Log.init(DEFAULT_LOGGER_KEY, platformToolkit.getLogger(), platformToolkit.isDebugBuild());
        mLocalizationToolbox = platformToolkit.getLocalizationToolbox();
        mPlatformToolkit = platformToolkit;
        mServiceConfig = new ProviderUrls();
    }

    /**
     * Subclasses decide how to react when an accessory disconnects; this class supplies no default
     * behaviour.
     */
    public abstract void internalReactToAccessoryDisconnect(AbstractAccessory accessory);

    @Override
    public EnumSet<TransactionAction> getSupportedActions() {
        // Returns the live set rather than a copy, so a caller that changes it also changes what
        // the provider reports.
        return mSupportedActions;
    }

    @Override
    public void setLocale(Locale locale) {
        // Updates both the static locale read by getLocale and the localization toolbox, so the
        // two report the same locale afterwards.
        sLocale = locale;
        mLocalizationToolbox.setLocale(locale);
    }

    @Override
    public ProviderMode getProviderMode() {
        return mProviderMode;
    }

    @Override
    public Set<Accessory> getAccessories() {
        // Returns the synchronized set itself; callers that iterate it must synchronize on the
        // returned object.
        return mAccessories;
    }

    @Override
    public LocalizationToolbox getLocalizationToolbox() {
        return mLocalizationToolbox;
    }

    /**
     * Reads the static field, so the result reflects the most recent setLocale call or provider
     * construction in the process, not necessarily this instance's.
     */
    public Locale getLocale() {
        return sLocale;
    }

    public PlatformToolkit getPlatformToolkit() {
        return mPlatformToolkit;
    }

    public TransactionOperations getTransactionProcessor() {
        return mTransactionProcessor;
    }

    public AccessoryOperations getAccessoryProcessor() {
        return mAccessoryProcessor;
    }

    /**
     * Only subclasses can change the accessory set; adding an accessory already present has no
     * effect because the collection is a set.
     */
    protected void addAccessory(Accessory accessory) {
        mAccessories.add(accessory);
    }

    protected void removeAccessory(Accessory accessory) {
        mAccessories.remove(accessory);
    }



    @Override
    public void addTransactionListener(TransactionListener listener) {
        // A null listener is rejected with IllegalArgumentException before it reaches the queue;
        // the other add methods with this check behave the same way.
        if (listener == null) {
            throw new IllegalArgumentException("The listener must not be null");
        }
        mInternalEventQueue.addTransactionListener(listener);
    }

    @Override
    public void removeTransactionListener(TransactionListener listener) {
        // Removal is passed straight to the queue with no check of its own.
        mInternalEventQueue.removeTransactionListener(listener);
    }

    @Override
    public void addTransactionRegisterListener(TransactionRegisterListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("The listener must not be null");
        }
        mInternalEventQueue.addTransactionRegisterListener(listener);
    }

    @Override
    public void removeTransactionRegisterListener(TransactionRegisterListener listener) {
        mInternalEventQueue.removeTransactionRegisterListener(listener);
    }

    @Override
    public void addTransactionLookupWithSessionIdentifierListener(TransactionLookupWithSessionIdentifierListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("The listener must not be null");
        }
        mInternalEventQueue.addTransactionLookupWithSessionIdentifierListener(listener);
    }

    @Override
    public void removeTransactionLookupWithSessionIdentifierListener(TransactionLookupWithSessionIdentifierListener listener) {
        mInternalEventQueue.removeTransactionLookupWithSessionIdentifierListener(listener);
    }

    @Override
    public void addTransactionLookupWithTransactionIdentifierListener(TransactionLookupWithTransactionIdentifierListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("The listener must not be null");
        }
        mInternalEventQueue.addTransactionLookupWithTransactionIdentifierListener(listener);
    }

    @Override
    public void removeTransactionLookupWithTransactionIdentifierListener(TransactionLookupWithTransactionIdentifierListener listener) {
        mInternalEventQueue.removeTransactionLookupWithTransactionIdentifierListener(listener);
    }

    @Override
    public void addTransactionRefundListener(RefundTransactionListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("The listener must not be null");
        }
        mInternalEventQueue.addTransactionRefundListener(listener);
    }

    @Override
    public void removeTransactionRefundListener(RefundTransactionListener listener) {
        mInternalEventQueue.removeTransactionRefundListener(listener);
    }

    @Override
    public void addCaptureTransactionListener(CaptureTransactionListener listener){
        mInternalEventQueue.addCaptureTransactionListener(listener);
    }

    @Override
    public void removeCaptureTransactionListener(CaptureTransactionListener listener){
        mInternalEventQueue.removeCaptureTransactionListener(listener);
    }

    @Override
    public void addAccessoryConnectionStateListener(AccessoryConnectionStateListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("The listener must not be null");
        }
        mInternalEventQueue.addAccessoryConnectionStateListener(listener);
    }

    @Override
    public void removeAccessoryConnectionStateListener(AccessoryConnectionStateListener listener) {
        mInternalEventQueue.removeAccessoryConnectionStateListener(listener);
    }

    @Override
    public void addAccessoryUpdateListener(AccessoryUpdateListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("The listener must not be null");
        }
        mInternalEventQueue.addAccessoryUpdateListener(listener);
    }

    @Override
    public void removeAccessoryUpdateListener(AccessoryUpdateListener listener) {
        mInternalEventQueue.removeAccessoryUpdateListener(listener);
    }

    @Override
    public void addAccessoryProvisionListener(AccessoryProvisionListener listener) {
        if(listener == null) {
            throw new IllegalArgumentException("The listener must not be null");
        }
        mInternalEventQueue.addAccessoryProvisionListener(listener);
    }

    @Override
    public void removeAccessoryProvisionListener(AccessoryProvisionListener listener) {
        mInternalEventQueue.removeAccessoryProvisionListener(listener);
    }

    @Override
    public void addAccessoryComponentListener(AccessoryComponentListener listener) {
        mInternalEventQueue.addAccessoryComponentListener(listener);
    }

    @Override
    public void removeAccessoryComponentListener(AccessoryComponentListener listener) {
        mInternalEventQueue.removeAccessoryComponentListener(listener);
    }

    @Override
    public void addProviderComponentListener(ProviderComponentListener listener) {
        mInternalEventQueue.addProviderComponentListener(listener);
    }

    @Override
    public void removeProviderComponentListener(ProviderComponentListener listener) {
        mInternalEventQueue.removeProviderComponentListener(listener);
    }

    @Override
    public void addSendCustomerReceiptListener(SendCustomerReceiptListener listener) {
        // Maps to the queue's receipt-send registration, which uses its own name for this listener
        // type.
        mInternalEventQueue.addReceiptSendListener(listener);
    }

    @Override
    public void removeSendCustomerReceiptListener(SendCustomerReceiptListener listener) {
        mInternalEventQueue.removeReceiptSendListener(listener);
    }

    @Override
    public void addQueryTransactionsListener(QueryTransactionsListener listener){
        mInternalEventQueue.addQueryTransactionsListener(listener);
    }

    @Override
    public void removeQueryTransactionsListener(QueryTransactionsListener listener){
        mInternalEventQueue.removeQueryTransactionsListener(listener);
    }

    /**
     * Only resets the internal event queue; the accessories, supported actions, locale and
     * processors held in this class are left as they are.
     */
    public void hardReset() {
        mInternalEventQueue.reset();
    }
}
