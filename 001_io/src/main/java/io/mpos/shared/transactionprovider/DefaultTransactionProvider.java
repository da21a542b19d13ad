/*
 * Builds or adopts a provider, makes it the shared one, and wires the transaction, accessory and
 * offline modules and the process factory around a single ProcessTracker. After that it starts
 * transaction, refund, wallet, amendment, printing, card-reading and configuration processes on
 * request. The referenced-refund, accessory-transaction and card-read entry points refuse to start
 * while a card process is ongoing. Changing credentials is refused while any tracked process runs.
 * hardReset clears provider, accessory-module and tracker state in one call.
 */
package io.mpos.shared.transactionprovider;

import io.mpos.offline.process.OfflineModuleImpl;
import io.mpos.process.DefaultCardProcess;
import io.mpos.process.DefaultPrintingProcess;
import io.mpos.process.SynchronizeConfigurationProcess;
import io.mpos.process.factory.TransactionProcessFactory;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.platform.LocalizationToolbox;
import io.mpos.platform.PlatformToolkit;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.provider.ProviderWithServerSubsystem;
import io.mpos.shared.MposHelper;
import io.mpos.shared.helper.ParameterValidator;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.TransactionLocalRegistrationService;
import io.mpos.transactionprovider.AccessoryModule;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.BasicTransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.CardProcess;
import io.mpos.transactionprovider.DefaultTransactionModule;
import io.mpos.transactionprovider.PrintingProcess;
import io.mpos.transactionprovider.PrintingProcessListener;
import io.mpos.transactionprovider.ReadCardProcessListener;
import io.mpos.transactionprovider.StartableTransactionProcess;
import io.mpos.transactionprovider.TransactionModule;
import io.mpos.transactionprovider.TransactionProcess;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactionprovider.TransactionProcessWithRegistrationListener;
import io.mpos.transactionprovider.TransactionProvider;
import io.mpos.transactionprovider.configuration.SynchronizeConfigurationProcessListener;
import io.mpos.transactionprovider.offline.OfflineModule;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;

public class DefaultTransactionProvider implements TransactionProvider {

    private static final String TAG = "TransactionProvider";
    private DefaultTransactionModule mTransactionModule;
    private DefaultAccessoryModule mAccessoryModule;
    /**
     * The single tracker instance every module and process built here shares, which is what makes
     * the busy checks in different modules see each other.
     */
    private ProcessTracker mProcessTracker;
    private TransactionProcessFactory mTransactionProcessFactory;
    private ProviderWithServerSubsystem mProvider;
    private OfflineModuleImpl mOfflineModule;
    /**
     * Process-wide Profiler instance; init tags it with this provider as trigger source.
     */
    private Profiler mProfiler = Profiler.getInstance();

    /**
     * @param platformToolkit platform toolkit
     */
    public DefaultTransactionProvider(PlatformToolkit platformToolkit, ProviderOptions providerOptions) {
        // The previous shared provider is cleared first so that the one built here replaces it
        // before init runs.
        MposHelper.clearSharedProvider();
        mProvider = new DefaultProvider(platformToolkit, providerOptions);
        MposHelper.setSharedProvider(mProvider);
        init();
    }

    /**
     * The provider must be a ProviderWithServerSubsystem or this cast throws ClassCastException.
     * hardReset additionally requires a DefaultProvider.
     */
    public DefaultTransactionProvider(Provider provider) {
        MposHelper.clearSharedProvider();
        mProvider = (ProviderWithServerSubsystem) provider;
        MposHelper.setSharedProvider(mProvider);
        init();
    }

    /**
     * Order matters: the tracker comes first because every module takes it, and the accessory
     * module must exist before the factory receives it. The factory in turn must exist before the
     * offline module is given it.
     */
    private void init() {
        this.mProfiler.setTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
        this.mProcessTracker = new ProcessTracker();
        mTransactionModule = new DefaultTransactionModule(mProvider, mProcessTracker);
        mAccessoryModule = new DefaultAccessoryModule(mProvider, mProcessTracker);
        mTransactionProcessFactory = new TransactionProcessFactory(mProvider, new TransactionLocalRegistrationService(), mAccessoryModule, mProcessTracker);
        mOfflineModule = new OfflineModuleImpl(mProvider, mProcessTracker, mTransactionProcessFactory);

    }

    /**
     * @see TransactionProvider
     */
    @Override
    public void setMerchantCredentials(String merchantIdentifier, String secret) {
        // Keeps the provider's current mode and changes only the credentials.
        setMerchantCredentials(mProvider.getProviderMode(), merchantIdentifier, secret);
    }

    /**
     * @see TransactionProvider
     */
    @Override
    public void setMerchantCredentials(ProviderMode mode, String merchantIdentifier, String secret) {
        // Uses isOngoing, so any card, accessory, non-card or batch-submission activity blocks the
        // change with TRANSACTION_BUSY.
        if (mProcessTracker.isOngoing()) {
            throw new MposRuntimeException(ErrorType.TRANSACTION_BUSY, "A process is ongoing. Cannot change credentials when a process is ongoing");
        }
        // New options always enable every TransactionAction value.
        ProviderOptions providerOptions = MposHelper.getProviderOptionsFactory().createProviderOptions(mode, merchantIdentifier, secret, EnumSet.allOf(TransactionAction.class));
        mProvider.setProviderOptions(providerOptions);
    }

    /**
     * @see TransactionProvider
     */
    @Override
    public void synchronizeConfiguration(SynchronizeConfigurationProcessListener listener) {
        // No busy check here; the process is started immediately with only the provider and
        // listener.
        SynchronizeConfigurationProcess synchronizeConfigurationProcess = new SynchronizeConfigurationProcess(mProvider, listener);
        synchronizeConfigurationProcess.start();
    }

    /**
     * @see TransactionProvider
     */
    @Override
    public String getMerchantIdentifier() {
        return mProvider.getProviderOptions().getMerchantIdentifier();
    }

    /**
     * @see TransactionProvider
     */
    @Override
    public void setLocale(Locale locale) {
        mProvider.setLocale(locale);
    }


    @Override
    public TransactionProcess startTransaction(String originalTransactionIdentifier, AccessoryParameters accessoryParameters, TransactionProcessListener listener) {
        // Passes null process parameters on to the full overload.
        return startTransaction(originalTransactionIdentifier, accessoryParameters, null, listener);
    }

    @Override
    public TransactionProcess startTransaction(String originalTransactionIdentifier, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessListener listener) {
        // An empty identifier is rejected as well as a null one; the following null check then
        // covers the remaining arguments.
        ParameterValidator.checkNullOrEmpty(
                Arrays.asList(originalTransactionIdentifier),
                Arrays.asList("sessionIdentifier"));
        ParameterValidator.checkNull(
                Arrays.asList(originalTransactionIdentifier, accessoryParameters, listener),
                Arrays.asList("sessionIdentifier", "accessoryParameters", "listener"));

        // Runs after validation, so bad arguments are reported before a busy state is.
        checkCardProcessOngoing();
        // An identifier of an earlier transaction makes this a referenced refund, created and
        // started by the factory.
        StartableTransactionProcess startableTransactionProcess = mTransactionProcessFactory.createReferencedRefundProcess(originalTransactionIdentifier, accessoryParameters, processParameters, listener);
        startableTransactionProcess.start();
        return startableTransactionProcess;
    }

    @Override
    public TransactionProcess startTransaction(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessWithRegistrationListener listener) {
        return startTransaction(transactionParameters, accessoryParameters, null, listener);
    }


    @Override
    public TransactionProcess startTransaction(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessWithRegistrationListener listener) {
        ParameterValidator.checkNull(
                Arrays.asList(transactionParameters, accessoryParameters, listener),
                Arrays.asList("transactionParameters", "accessoryParameters", "listener"));

        // Like the refund path, a running card process causes TRANSACTION_BUSY before anything is
        // created.
        checkCardProcessOngoing();

        // The process is started before it is returned, so the listener may receive callbacks
        // before the caller holds the reference.
        StartableTransactionProcess startableTransactionProcess = mTransactionProcessFactory.createOnlineAccessoryProcess(transactionParameters, accessoryParameters, processParameters, listener);
        startableTransactionProcess.start();

        return startableTransactionProcess;
    }

    /**
     * Account-based charge; there is no card-busy check on this path.
     */
    @Override
    public TransactionProcess startTransaction(TransactionParameters transactionParameters, AccountParameters accountParameters, BasicTransactionProcessWithRegistrationListener listener) {
        ParameterValidator.checkNull(
                Arrays.asList(transactionParameters, accountParameters, listener),
                Arrays.asList("transactionParameters", "accountParameters", "listener"));

        StartableTransactionProcess startableTransactionProcess = mTransactionProcessFactory.createWalletChargeProcess(transactionParameters, accountParameters, listener);
        startableTransactionProcess.start();
        return startableTransactionProcess;
    }

    @Override
    public TransactionProcess amendTransaction(TransactionParameters transactionParameters, BasicTransactionProcessListener listener) {
        ParameterValidator.checkNull(
                Arrays.asList(transactionParameters, listener),
                Arrays.asList("transactionParameters", "listener"));

        // Amendment runs as an online process with no accessory and no busy check here.
        StartableTransactionProcess startableTransactionProcess = mTransactionProcessFactory.createOnlineProcess(transactionParameters, listener);
        startableTransactionProcess.start();
        return startableTransactionProcess;
    }

    @Override
    public TransactionModule getTransactionModule() {
        return mTransactionModule;
    }

    @Override
    public AccessoryModule getAccessoryModule() {
        return mAccessoryModule;
    }

    @Override
    public OfflineModule getOfflineModule() {
        return mOfflineModule;
    }

    @Override
    public PrintingProcess printCustomerReceiptForTransaction(String transactionIdentifier, AccessoryParameters accessoryParameters, PrintingProcessListener listener) {
        ParameterValidator.checkNullOrEmpty(
                Arrays.asList(transactionIdentifier),
                Arrays.asList("transactionIdentifier"));
        // accessoryParameters is checked before getAccessoryFamily is called on it, so a null
        // argument fails validation instead of raising a NullPointerException.
        ParameterValidator.checkNull(
                Arrays.asList(accessoryParameters),
                Arrays.asList("accessoryParameters"));
        ParameterValidator.checkNull(
                Arrays.asList(accessoryParameters.getAccessoryFamily()),
                Arrays.asList("accessoryFamily"));

        // The transaction identifier goes to start rather than the constructor; the tracker lets
        // the printing process record its own activity.
        DefaultPrintingProcess printingProcess = new DefaultPrintingProcess(mProvider, mProcessTracker, accessoryParameters, listener);
        printingProcess.start(transactionIdentifier);
        return printingProcess;
    }

    @Override
    public CardProcess readCard(AccessoryParameters accessoryParameters, ReadCardProcessListener listener) {
        ParameterValidator.checkNull(
                Arrays.asList(accessoryParameters),
                Arrays.asList("accessoryParameters"));
        ParameterValidator.checkNull(
                Arrays.asList(accessoryParameters.getAccessoryFamily()),
                Arrays.asList("accessoryFamily"));

        // Checked after both validations, mirroring the transaction paths.
        checkCardProcessOngoing();
        // The card process receives the accessory module along with the shared tracker.
        DefaultCardProcess defaultReadCardProcess = new DefaultCardProcess(mProvider, mAccessoryModule, mProcessTracker, accessoryParameters, listener);
        defaultReadCardProcess.start();
        return defaultReadCardProcess;

    }

    @Override
    public LocalizationToolbox getLocalizationToolbox() {
        return mProvider.getLocalizationToolbox();
    }

    public ProcessTracker getProcessTracker() {
        return mProcessTracker;
    }

    public Provider getProvider() {
        return mProvider;
    }

    /**
     * Requires the provider to be a DefaultProvider. The accessory module is reset before the
     * tracker, and its reset does not depend on tracker flags.
     */
    public void hardReset() {
        ((DefaultProvider)mProvider).hardReset();
        mAccessoryModule.hardReset();
        mProcessTracker.reset();
    }

    private void checkCardProcessOngoing() {
        // Only the card flag is checked; accessory and non-card activity do not block these entry
        // points.
        if (mProcessTracker.isCardProcessOngoing()) {
            throw new MposRuntimeException(ErrorType.TRANSACTION_BUSY, "A process is already ongoing!");
        }
    }

}
