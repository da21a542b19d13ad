/*
 * Base for payment providers: it holds the platform toolkit, online and offline transaction,
 * accessory and query services, configurations and connected accessories, and routes every
 * listener registration to one InternalEventQueue. The constructor wires shared static helpers
 * (assets, log, locale) from the toolkit, and setLocale later relies on that AssetsHandler setup
 * to load receipt texts. The service and configuration fields are never assigned in this class.
 * Subclasses fill them, and the getters return whatever they stored. The locale lives in a static
 * field, so the latest constructor or setLocale call sets it for every provider instance.
 */
package io.mpos.shared.provider;

import io.mpos.core.AccessoryProcessor;
import io.mpos.core.EnvironmentUrls;
import io.mpos.core.TransactionQueryService;
import io.mpos.core.TransactionService;
import io.mpos.core.receipt.DefaultReceiptFactory;
import io.mpos.core.receipt.ReceiptFactory;
import io.mpos.core.receipt.ReceiptLocalizationLoader;
import io.mpos.emv.storage.OfflineStorage;
import io.mpos.accessories.Accessory;
import io.mpos.platform.LocalizationToolbox;
import io.mpos.platform.PlatformToolkit;
import io.mpos.platform.SettableLocalizationToolbox;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderWithServerSubsystem;
import io.mpos.provider.listener.AbortTransactionListener;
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

public abstract class AbstractProvider implements ProviderWithServerSubsystem {
    private static final String DEFAULT_LOGGER_KEY = "DEFAULT_LOGGER";

    /**
     * Starts empty. The getter hands out this live EnumSet, so anything added to it changes what
     * the provider reports.
     */
    protected EnumSet<TransactionAction> mSupportedActions = EnumSet.noneOf(TransactionAction.class);
    protected ProviderMode mProviderMode;
    /**
     * Wrapped by Collections.synchronizedSet so that single add and remove calls from different
     * threads do not interleave. Iterating the set still needs a synchronized block on the set
     * itself.
     */
    protected Set<Accessory> mAccessories = Collections.synchronizedSet(new HashSet<Accessory>());
    protected SettableLocalizationToolbox mLocalizationToolbox;
    protected PlatformToolkit mPlatformToolkit;
    /**
     * This field and the other service and configuration fields below are not set by this class.
     * They stay null unless a subclass assigns them.
     */
    protected TransactionService mTransactionProcessor;
    protected TransactionService mOfflineTransactionProcessor;
    protected AccessoryProcessor mAccessoryProcessor;
    protected AccessoryProcessor mOfflineAccessoryProcessor;
    protected TransactionQueryService mTransactionQueryProcessor;
    protected TransactionQueryService mOfflineTransactionQueryProcessor;
    protected WhitelistCache mWhitelistCache;
    protected OnlineConfiguration mOnlineConfiguration;
    protected OfflineConfiguration mOfflineConfiguration;
    protected InternalEventQueue mInternalEventQueue;
    protected final EnvironmentUrls mServiceConfig;
    protected OfflineStorage mStorageManager;
    protected ReceiptFactory mReceiptFactory;
    /**
     * Static and public, so it is shared by all instances. It is written by the constructor and
     * setLocale and read back by getLocale.
     */
    public static Locale sLocale;

    public AbstractProvider(PlatformToolkit platformToolkit) {
        // The queue is created first, so it exists before any listener registration is forwarded
        // to it.
        this.mInternalEventQueue = new InternalEventQueue(platformToolkit.getEventDispatcher());

        // Written through this, but it is the static field, so constructing a second provider
        // replaces the locale seen by the first.
        this.sLocale = platformToolkit.getDeviceInformation().getLocale();

        // setLocale later fetches AssetsHandler.getInstance() to load receipt texts, so this init
        // has to have run before that.
        AssetsHandler.init(platformToolkit.getAssetsLoader());
        // Clearing comes before init, so the logger registered under DEFAULT_LOGGER_KEY with the
        // toolkit's debug flag is the one left in place. Swapping the two lines would clear it
        // again.
        Log.clear();
        Log.init(DEFAULT_LOGGER_KEY, platformToolkit.getLogger(), platformToolkit.isDebugBuild());

        this.mLocalizationToolbox = platformToolkit.getLocalizationToolbox();

        this.mPlatformToolkit = platformToolkit;

        this.mServiceConfig = new EnvironmentUrls();

        // The lifetime is 20L times Helper.MILLISECONDS_PER_MINUTE, which is twenty minutes if
        // that constant holds the milliseconds in a minute. The long literal keeps the product in
        // long arithmetic.
        mWhitelistCache = new WhitelistMemoryCache(20L * Helper.MILLISECONDS_PER_MINUTE);
    }

    /**
     * Subclasses decide how their processors react to an accessory disconnect. Nothing in this
     * class calls it.
     */
    public abstract void internalReactToAccessoryDisconnect(AbstractAccessory accessory);

    @Override
    public EnumSet<TransactionAction> getSupportedActions() {
        return mSupportedActions;
    }

    /**
     * The steps run in this order: update the static locale, load receipt texts for it through
     * AssetsHandler, build a new receipt factory, then pass the locale to the localization
     * toolbox. The factory gets mOfflineConfiguration as it is at this moment. A configuration
     * assigned later reaches receipts only after another setLocale call, and if the field is still
     * null the factory receives null.
     */
    @Override
    public void setLocale(Locale locale) {
        sLocale = locale;

        ReceiptLocalizationLoader loader = new ReceiptLocalizationLoader(AssetsHandler.getInstance());
        ReceiptLocalization receiptLocalization = loader.load(sLocale);

        mReceiptFactory = new DefaultReceiptFactory(sLocale, receiptLocalization, mOfflineConfiguration);

        mLocalizationToolbox.setLocale(locale);
    }

    @Override
    public ProviderMode getProviderMode() {
        return this.mProviderMode;
    }

    @Override
    public Set<Accessory> getAccessories() {
        return mAccessories;
    }

    @Override
    public LocalizationToolbox getLocalizationToolbox() {
        return mLocalizationToolbox;
    }

    public Locale getLocale() {
        return sLocale;
    }

    public PlatformToolkit getPlatformToolkit() {
        return this.mPlatformToolkit;
    }

    public TransactionService getTransactionProcessor() {
        return mTransactionProcessor;
    }

    public TransactionService getOfflineTransactionProcessor() {
        return mOfflineTransactionProcessor;
    }

    public AccessoryProcessor getAccessoryProcessor() {
        return mAccessoryProcessor;
    }

    /**
     * Both helpers go through the synchronized set. Adding an accessory that is already present,
     * by equals and hashCode, leaves one entry, and removing an absent one changes nothing.
     */
    protected void addAccessory(Accessory accessory) {
        mAccessories.add(accessory);
    }

    protected void removeAccessory(Accessory accessory) {
        mAccessories.remove(accessory);
    }

    public OnlineConfiguration getOnlineConfiguration() {
        return this.mOnlineConfiguration;
    }

    /**
     * Adding rejects null with IllegalArgumentException before the queue is touched. The matching
     * remove methods never check, so what a null removal does is up to InternalEventQueue.
     */
    @Override
    public void addTransactionListener(TransactionListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("The listener must not be null");
        }

        mInternalEventQueue.addTransactionListener(listener);
    }

    @Override
    public void removeTransactionListener(TransactionListener listener) {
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

    /**
     * Follows the same null check as the transaction listeners, throwing IllegalArgumentException
     * before anything reaches the queue.
     */
    public void addTransactionVoidingListener(AbortTransactionListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("The listener must not be null");
        }

        mInternalEventQueue.addTransactionVoidingListener(listener);
    }

    public void removeTransactionVoidingListener(AbortTransactionListener listener) {
        mInternalEventQueue.removeTransactionVoidingListener(listener);
    }

    /**
     * Unlike the checked registrations, this one and the component, receipt, query and tip-adjust
     * registrations pass null straight to the queue.
     */
    @Override
    public void addCaptureTransactionListener(CaptureTransactionListener listener) {
        mInternalEventQueue.addCaptureTransactionListener(listener);
    }

    @Override
    public void removeCaptureTransactionListener(CaptureTransactionListener listener) {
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

    /**
     * Forwarded to the queue's addReceiptSendListener. The names differ, but the listener is
     * passed through unchanged.
     */
    @Override
    public void addSendCustomerReceiptListener(SendCustomerReceiptListener listener) {
        mInternalEventQueue.addReceiptSendListener(listener);
    }

    @Override
    public void removeSendCustomerReceiptListener(SendCustomerReceiptListener listener) {
        mInternalEventQueue.removeReceiptSendListener(listener);
    }

    @Override
    public void addQueryTransactionsListener(QueryTransactionsListener listener) {
        mInternalEventQueue.addQueryTransactionsListener(listener);
    }

    @Override
    public void removeQueryTransactionsListener(QueryTransactionsListener listener) {
        mInternalEventQueue.removeQueryTransactionsListener(listener);
    }

    @Override
    public void addTipAdjustTransactionListener(TipAdjustTransactionListener listener) {
        mInternalEventQueue.addTipAdjustTransactionListener(listener);
    }

    @Override
    public void removeTipAdjustTransactionListener(TipAdjustTransactionListener listener) {
        mInternalEventQueue.removeTipAdjustTransactionListener(listener);
    }

    /**
     * Only the event queue is reset. Accessories, services, configurations, the receipt factory
     * and the locale keep their values.
     */
    public void hardReset() {
        mInternalEventQueue.reset();
    }
}
