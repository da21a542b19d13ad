/*
 * Base class for providers: it wires up the platform services and holds the state that all
 * providers share. The constructor draws everything from the PlatformToolkit. It builds the
 * InternalEventQueue on the platform's event dispatcher, stores the device locale in the static
 * sLocale, initialises AssetsHandler and Log, and creates the endpoint config and whitelist cache.
 * The many add/remove listener methods only forward to that queue, and some of them reject null
 * first. setLocale rebuilds the receipt factory from assets loaded through AssetsHandler, so it
 * relies on the constructor having already run AssetsHandler.init. The processor, configuration
 * and storage fields are protected and never assigned here.
 */
package io.mpos.shared.provider;

import io.mpos.localization.LocaleFormatter;
import io.mpos.internal.processing.PaymentOperations;
import io.mpos.internal.processing.TransactionOperations;
import io.mpos.internal.processing.TransactionFilterOperations;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.internal.receipt.ReceiptAssetsLoader;
import io.mpos.internal.receipt.ReceiptFactory;
import io.mpos.offline.storage.StorageProvider;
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
import io.mpos.provider.listener.TipAdjustTransactionListener;
import io.mpos.provider.listener.TransactionListener;
import io.mpos.provider.listener.TransactionLookupWithSessionIdentifierListener;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.provider.listener.TransactionRegisterListener;
import io.mpos.shared.accessories.AbstractAccessory;
import io.mpos.shared.cache.WhitelistCache;
import io.mpos.shared.cache.WhitelistMemoryCache;
import io.mpos.shared.helper.AssetsHandler;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.configuration.OfflineConfiguration;
import io.mpos.shared.provider.configuration.OnlineConfiguration;
import io.mpos.shared.provider.listener.InternalEventQueue;
import io.mpos.shared.receipt.ReceiptLocalization;
import io.mpos.transactions.TransactionAction;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * # Overview
 * Implements basic provider functionality
 */
public abstract class AbstractProvider implements ProviderWithServerSubsystem {

    /**
     * Key under which the constructor registers the platform logger with Log.
     */
    private static final String DEFAULT_LOGGER_KEY = "DEFAULT_LOGGER";
    protected PlatformToolkit mPlatformToolkit;
    protected ProviderMode mProviderMode;
    /**
     * Starts empty and is never filled in this class; getSupportedActions hands out this same set
     * object, so a caller who changes it changes the provider's set.
     */
    protected EnumSet<TransactionAction> mSupportedActions = EnumSet.noneOf(TransactionAction.class);
    /**
     * Single add, remove and contains calls are synchronized. Under the
     * Collections.synchronizedSet contract, though, code that iterates the set returned by
     * getAccessories must hold the set's own lock while doing so.
     */
    protected Set<Accessory> mAccessories = Collections.synchronizedSet(new HashSet<Accessory>());

    /**
     * Online and offline processors come in pairs: transactions, payments and queries. This class
     * assigns none of them, so getTransactionProcessor, getOfflineTransactionProcessor and
     * getAccessoryProcessor return null until something sets these fields.
     */
    protected TransactionOperations mTransactionProcessor;
    protected TransactionOperations mOfflineTransactionProcessor;
    protected PaymentOperations mAccessoryProcessor;
    protected PaymentOperations mOfflineAccessoryProcessor;
    protected TransactionFilterOperations mTransactionQueryProcessor;
    protected TransactionFilterOperations mOfflineTransactionQueryProcessor;

    protected LocaleFormatter mLocalizationToolbox;
    protected WhitelistCache mWhitelistCache;
    /**
     * setLocale hands the current value of mOfflineConfiguration to the new ReceiptFactory;
     * reassigning the field later does not reach a factory that was built earlier.
     */
    protected OnlineConfiguration mOnlineConfiguration;
    protected OfflineConfiguration mOfflineConfiguration;

    protected InternalEventQueue mInternalEventQueue;
    protected StorageProvider mStorageManager;
    /**
     * Assigned only in setLocale in this class, so it stays null after construction until
     * setLocale runs at least once.
     */
    protected ReceiptFactory mReceiptFactory;
    /**
     * Static, so it is shared by every provider in the process: constructing any provider or
     * calling setLocale on any instance changes what getLocale returns on all of them.
     */
    public static Locale sLocale;

    /**
     * Final and created once in the constructor, so every user of this provider sees the same
     * endpoint object.
     */
    protected final ProviderEndpoints mServiceConfig;

    public AbstractProvider(PlatformToolkit platformToolkit) {
        // Built first, because every listener add/remove method below forwards to this queue and
        // would fail on a null field.
        mInternalEventQueue = new InternalEventQueue(platformToolkit.getEventDispatcher());
        // Overwrites the shared static locale with the device locale every time a provider is
        // constructed, discarding any locale an earlier setLocale call set.
        sLocale = platformToolkit.getDeviceInformation().getLocale();
        // Must precede any setLocale call, since setLocale reads AssetsHandler.getInstance() to
        // load receipt texts.
        AssetsHandler.init(platformToolkit.getAssetsLoader());
        // Log is cleared before init, so the default logger is registered on fresh state;
        // isDebugBuild is passed along to control debug output.
        Log.clear();
        Log.init(DEFAULT_LOGGER_KEY, platformToolkit.getLogger(), platformToolkit.isDebugBuild());
        mLocalizationToolbox = platformToolkit.getLocalizationToolbox();
        mPlatformToolkit = platformToolkit;
        mServiceConfig = new ProviderEndpoints();
        // The cache is created with twenty times Helper.MILLISECONDS_PER_MINUTE as its argument.
        mWhitelistCache = new WhitelistMemoryCache(20L * Helper.MILLISECONDS_PER_MINUTE);
    }

    @Override
    public EnumSet<TransactionAction> getSupportedActions() {
        return mSupportedActions;
    }

    public abstract void internalReactToAccessoryDisconnect(AbstractAccessory accessory);

    @Override
    public void setLocale(Locale locale) {
        // The static locale is stored first because the next lines read sLocale rather than the
        // parameter.
        sLocale = locale;
        // A new loader is made on each call, and the receipt texts are loaded for the new locale.
        ReceiptAssetsLoader loader = new ReceiptAssetsLoader(AssetsHandler.getInstance());
        ReceiptLocalization receiptLocalization = loader.loadReceiptLocalization(sLocale);
        // Replaces the receipt factory on every call, pairing the new locale and texts with
        // whatever mOfflineConfiguration holds right now.
        mReceiptFactory = new ReceiptFactory(sLocale, receiptLocalization, mOfflineConfiguration);
        // The formatter is switched last, after the receipt factory has been rebuilt.
        mLocalizationToolbox.setLocale(locale);
    }

    @Override
    public ProviderMode getProviderMode() {
        return mProviderMode;
    }

    @Override
    public Set<Accessory> getAccessories() {
        // Returns the live synchronized set, not a copy, so later addAccessory and removeAccessory
        // calls show up in it.
        return mAccessories;
    }

    @Override
    public LocalizationToolbox getLocalizationToolbox() {
        return mLocalizationToolbox;
    }

    /**
     * Reads the static field, so the value may have been set by another provider instance.
     */
    public Locale getLocale() { return sLocale; }

    public PlatformToolkit getPlatformToolkit() {
        return mPlatformToolkit;
    }

    public TransactionOperations getTransactionProcessor() {
        return mTransactionProcessor;
    }

    public TransactionOperations getOfflineTransactionProcessor() {
        return mOfflineTransactionProcessor;
    }

    public PaymentOperations getAccessoryProcessor() {
        return mAccessoryProcessor;
    }

    /**
     * Set semantics apply: adding an accessory that is equal to one already present leaves the set
     * unchanged.
     */
    protected void addAccessory(Accessory accessory) {
        mAccessories.add(accessory);
    }

    protected void removeAccessory(Accessory accessory) {
        mAccessories.remove(accessory);
    }

    @Override
    public void addTransactionListener(TransactionListener transactionListener) {
        // A null listener is rejected here with IllegalArgumentException before it reaches the
        // event queue; the other add methods that contain this same check behave the same way.
        if (transactionListener == null) {
            throw new IllegalArgumentException("The listener must not be null");
        }
        mInternalEventQueue.addTransactionListener(transactionListener);
    }

    @Override
    public void removeTransactionListener(TransactionListener transactionListener) {
        // Removal does no null check; the argument goes straight to the queue.
        mInternalEventQueue.removeTransactionListener(transactionListener);
    }

    @Override
    public void addTransactionRegisterListener(TransactionRegisterListener transactionRegisterListener) {
        if (transactionRegisterListener == null) {
            throw new IllegalArgumentException("The listener must not be null");
        }
        mInternalEventQueue.addTransactionRegisterListener(transactionRegisterListener);
    }

    @Override
    public void removeTransactionRegisterListener(TransactionRegisterListener transactionRegisterListener) {
        mInternalEventQueue.removeTransactionRegisterListener(transactionRegisterListener);
    }

    @Override
    public void addTransactionLookupWithSessionIdentifierListener(TransactionLookupWithSessionIdentifierListener transactionLookupWithSessionIdentifierListener) {
        if (transactionLookupWithSessionIdentifierListener == null) {
            throw new IllegalArgumentException("The listener must not be null");
        }
        mInternalEventQueue.addTransactionLookupWithSessionIdentifierListener(transactionLookupWithSessionIdentifierListener);
    }

    @Override
    public void removeTransactionLookupWithSessionIdentifierListener(TransactionLookupWithSessionIdentifierListener transactionLookupWithSessionIdentifierListener) {
        mInternalEventQueue.removeTransactionLookupWithSessionIdentifierListener(transactionLookupWithSessionIdentifierListener);
    }

    @Override
    public void addTransactionLookupWithTransactionIdentifierListener(TransactionLookupWithTransactionIdentifierListener transactionLookupWithTransactionIdentifierListener) {
        if (transactionLookupWithTransactionIdentifierListener == null) {
            throw new IllegalArgumentException("The listener must not be null");
        }
        mInternalEventQueue.addTransactionLookupWithTransactionIdentifierListener(transactionLookupWithTransactionIdentifierListener);
    }

    @Override
    public void removeTransactionLookupWithTransactionIdentifierListener(TransactionLookupWithTransactionIdentifierListener transactionLookupWithTransactionIdentifierListener) {
        mInternalEventQueue.removeTransactionLookupWithTransactionIdentifierListener(transactionLookupWithTransactionIdentifierListener);
    }

    @Override
    public void addTransactionRefundListener(RefundTransactionListener refundTransactionListener) {
        if (refundTransactionListener == null) {
            throw new IllegalArgumentException("The listener must not be null");
        }
        mInternalEventQueue.addTransactionRefundListener(refundTransactionListener);
    }

    @Override
    public void removeTransactionRefundListener(RefundTransactionListener refundTransactionListener) {
        mInternalEventQueue.removeTransactionRefundListener(refundTransactionListener);
    }

    @Override
    public void addCaptureTransactionListener(CaptureTransactionListener captureTransactionListener) {
        // This add method has no null check, so a null argument is passed straight to the event
        // queue and its handling there decides the outcome.
        mInternalEventQueue.addCaptureTransactionListener(captureTransactionListener);
    }

    @Override
    public void removeCaptureTransactionListener(CaptureTransactionListener captureTransactionListener) {
        mInternalEventQueue.removeCaptureTransactionListener(captureTransactionListener);
    }

    @Override
    public void addAccessoryConnectionStateListener(AccessoryConnectionStateListener accessoryConnectionStateListener) {
        if (accessoryConnectionStateListener == null) {
            throw new IllegalArgumentException("The listener must not be null");
        }
        mInternalEventQueue.addAccessoryConnectionStateListener(accessoryConnectionStateListener);
    }

    @Override
    public void removeAccessoryConnectionStateListener(AccessoryConnectionStateListener accessoryConnectionStateListener) {
        mInternalEventQueue.removeAccessoryConnectionStateListener(accessoryConnectionStateListener);
    }

    @Override
    public void addAccessoryUpdateListener(AccessoryUpdateListener accessoryUpdateListener) {
        if (accessoryUpdateListener == null) {
            throw new IllegalArgumentException("The listener must not be null");
        }
        mInternalEventQueue.addAccessoryUpdateListener(accessoryUpdateListener);
    }

    @Override
    public void removeAccessoryUpdateListener(AccessoryUpdateListener accessoryUpdateListener) {
        mInternalEventQueue.removeAccessoryUpdateListener(accessoryUpdateListener);
    }

    @Override
    public void addAccessoryProvisionListener(AccessoryProvisionListener listener) {
        if (listener == null) {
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
        // No null check here either; the queue receives the argument unchanged.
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
    public void addSendCustomerReceiptListener(SendCustomerReceiptListener sendCustomerReceiptListener) {
        // Customer-receipt listeners are stored in the queue under its receipt-send registration.
        mInternalEventQueue.addReceiptSendListener(sendCustomerReceiptListener);
    }

    @Override
    public void removeSendCustomerReceiptListener(SendCustomerReceiptListener sendCustomerReceiptListener) {
        mInternalEventQueue.removeReceiptSendListener(sendCustomerReceiptListener);
    }

    @Override
    public void addQueryTransactionsListener(QueryTransactionsListener queryTransactionsListener) {
        mInternalEventQueue.addQueryTransactionsListener(queryTransactionsListener);
    }

    @Override
    public void removeQueryTransactionsListener(QueryTransactionsListener queryTransactionsListener) {
        mInternalEventQueue.removeQueryTransactionsListener(queryTransactionsListener);
    }

    @Override
    public void addTipAdjustTransactionListener(TipAdjustTransactionListener tipAdjustTransactionListener) {
        // Passed through unchecked, like the capture, component, receipt and query listeners.
        mInternalEventQueue.addTipAdjustTransactionListener(tipAdjustTransactionListener);
    }

    @Override
    public void removeTipAdjustTransactionListener(TipAdjustTransactionListener tipAdjustTransactionListener) {
        mInternalEventQueue.removeTipAdjustTransactionListener(tipAdjustTransactionListener);
    }

    public void hardReset(){
        // Only the event queue is reset; accessories, processors, configuration and the static
        // locale keep their values.
        mInternalEventQueue.reset();
    }

}
