/*
 * Wires one provider, a shared ProcessTracker, the transaction and accessory modules and a
 * ProcessFactory together, and starts transaction, amendment, printing and card-reading processes
 * on them. Each constructor replaces the process-wide shared provider held by MposHelper before
 * init builds the rest, so the most recently created instance owns the shared provider. The
 * transaction and card-reading start methods validate their arguments, refuse to run while a card
 * process is flagged, then create a process, start it and return it. hardReset resets the
 * provider, then the accessory module, then the tracker.
 */
package io.mpos.shared.transactionprovider;

import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.process.DefaultCardProcess;
import io.mpos.process.DefaultPrintingProcess;
import io.mpos.process.notify.ProcessFactory;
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
import io.mpos.transactionprovider.AccessoryModule;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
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
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import static java.util.Arrays.asList;

public class DefaultTransactionProvider implements TransactionProvider {
    private static final String TAG = "TransactionProvider";

    /**
     * Used both as a Provider and as a ProviderWithServerSubsystem. hardReset further assumes it
     * is a DefaultProvider.
     */
    private ProviderWithServerSubsystem mProvider;
    private DefaultTransactionModule mTransactionModule;
    private DefaultAccessoryModule mAccessoryModule;
    private ProcessTracker mProcessTracker;
    private ProcessFactory mTransactionProcessFactory;
    /**
     * A process-wide profiler; init marks this provider as its trigger source.
     */
    private Profiler mProfiler = Profiler.getInstance();
    public DefaultTransactionProvider(final PlatformToolkit platformToolkit, final ProviderOptions providerOptions) {
        // The old shared provider is cleared before the new one is built and then set.
        MposHelper.clearSharedProvider();
        mProvider = new DefaultProvider(platformToolkit, providerOptions);
        MposHelper.setSharedProvider(mProvider);
        init();
    }

    public DefaultTransactionProvider(final Provider provider) {
        MposHelper.clearSharedProvider();
        // The argument must implement ProviderWithServerSubsystem. Otherwise this cast throws
        // ClassCastException after the shared provider was already cleared, leaving none set.
        mProvider = (ProviderWithServerSubsystem) provider;
        MposHelper.setSharedProvider(mProvider);
        init();
    }

    private void init() {
        mProfiler.setTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
        // One tracker is handed to both modules and to the factory, so a busy flag set by any of
        // them is seen by the others' checks.
        mProcessTracker = new ProcessTracker();
        mTransactionModule = new DefaultTransactionModule(mProvider, mProcessTracker);
        mAccessoryModule = new DefaultAccessoryModule(mProvider, mProcessTracker);
        // Built last because it takes the accessory module created just above.
        mTransactionProcessFactory =  new ProcessFactory(mProvider, mAccessoryModule,mProcessTracker);
    }

    @Override
    public void setMerchantCredentials(String merchantIdentifier, String merchantSecretKey) {
        // isOngoing covers card, non-card and accessory processes, so credentials can change only
        // when all three flags are clear.
        if(mProcessTracker.isOngoing()){
            throw new MposRuntimeException(ErrorType.TRANSACTION_BUSY, "A process is ongoing. " +
                    "Cannot change credentials when a process is ongoing");
        }

        ProviderMode providerMode = mProvider.getProviderMode();
        // Keeps the current provider mode but enables every TransactionAction value. The new
        // options replace the old ones as a whole.
        ProviderOptions updatedOptions = MposHelper.getProviderOptionsFactory().createProviderOptions(
                providerMode,
                merchantIdentifier,
                merchantSecretKey,
                EnumSet.allOf(TransactionAction.class));
        mProvider.setProviderOptions(updatedOptions);
    }

    @Override
    public String getMerchantIdentifier() {
        return mProvider.getProviderOptions().getMerchantIdentifier();
    }

    @Override
    public void setLocale(Locale locale) {
        mProvider.setLocale(locale);
    }

    @Override
    public TransactionProcess startTransaction(String transactionIdentifier, AccessoryParameters accessoryParameters,
                                               TransactionProcessListener transactionProcessListener) {
        // Delegates with null process parameters, which the four-argument overload does not
        // null-check.
        return startTransaction(transactionIdentifier,accessoryParameters,null,transactionProcessListener);
    }

    @Override
    public TransactionProcess startTransaction(String transactionIdentifier, AccessoryParameters accessoryParameters,
                                                TransactionProcessParameters transactionProcessParameters,TransactionProcessListener transactionProcessListener) {
        List<Object> parameterList = asList(transactionIdentifier,accessoryParameters, transactionProcessListener);
        List<String> parameterDescriptionList = asList("sessionIdentifier", "accessoryParameters", "listener");

        // The identifier is first checked for null or empty, then all three required arguments are
        // checked for null. transactionProcessParameters may be null.
        ParameterValidator.checkNullOrEmpty(asList(transactionIdentifier), asList("sessionIdentifier"));
        ParameterValidator.checkNull(parameterList, parameterDescriptionList);

        // Only the card flag is checked here, so an accessory or non-card process does not block a
        // new transaction at this point.
        checkCardProcessOngoing();

        // The factory picks the concrete process. start is called before the process is returned
        // to the caller.
        StartableTransactionProcess transactionProcess = mTransactionProcessFactory.
                createAccessoryProcess(transactionIdentifier,accessoryParameters,transactionProcessParameters,transactionProcessListener);
        transactionProcess.start();
        return transactionProcess;
    }

    @Override
    public TransactionProcess startTransaction(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessWithRegistrationListener transactionProcessWithRegistrationListener) {
        // Delegates with null process parameters.
        return startTransaction(transactionParameters,accessoryParameters,null,transactionProcessWithRegistrationListener);
    }

    @Override
    public TransactionProcess startTransaction(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters,TransactionProcessParameters transactionProcessParameters, TransactionProcessWithRegistrationListener transactionProcessWithRegistrationListener) {
        List<Object> parameterList = asList(transactionParameters,accessoryParameters, transactionProcessWithRegistrationListener);
        List<String> parameterDescriptionList = asList("transactionParameters", "accessoryParameters", "listener");

        ParameterValidator.checkNull(parameterList, parameterDescriptionList);

        checkCardProcessOngoing();

        StartableTransactionProcess transactionProcess = mTransactionProcessFactory.
                createTransactionProcess(transactionParameters,accessoryParameters,transactionProcessParameters,transactionProcessWithRegistrationListener);


        transactionProcess.start();

        return transactionProcess;
    }

    @Override
    public TransactionProcess amendTransaction(TransactionParameters transactionParameters, BasicTransactionProcessListener listener) {
        List<Object> parameterList = asList(transactionParameters, listener);
        List<String> parameterDescriptionList = asList("transactionParameters", "listener");

        ParameterValidator.checkNull(parameterList, parameterDescriptionList);

        // Only the null checks above apply here; unlike the start methods, no busy check is made.
        StartableTransactionProcess transactionProcess = mTransactionProcessFactory.createBasicProcess(transactionParameters,listener);
        transactionProcess.start();
        return transactionProcess;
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
    public PrintingProcess printCustomerReceiptForTransaction(String transactionIdentifier, AccessoryParameters accessoryParameters,
                                                                                         PrintingProcessListener listener) {
        // accessoryParameters is null-checked before getAccessoryFamily is called on it, so the
        // family check cannot fail with a NullPointerException.
        ParameterValidator.checkNullOrEmpty(Arrays.asList(transactionIdentifier), Arrays.asList("transactionIdentifier"));
        ParameterValidator.checkNull(Arrays.asList(accessoryParameters), Arrays.asList("accessoryParameters"));
        ParameterValidator.checkNull(Arrays.asList(accessoryParameters.getAccessoryFamily()), Arrays.asList("accessoryFamily"));

        DefaultPrintingProcess process = new DefaultPrintingProcess(mProvider, mProcessTracker, accessoryParameters,
            listener);
        // Unlike the other processes, this one is set going by lookupTransaction rather than
        // start.
        process.lookupTransaction(transactionIdentifier);

        return process;
    }

    @Override
    public CardProcess readCard(AccessoryParameters accessoryParameters, ReadCardProcessListener readCardProcessListener) {
        ParameterValidator.checkNull(Arrays.asList(accessoryParameters),
                                     Arrays.asList("accessoryParameters"));
        ParameterValidator.checkNull(Arrays.asList(accessoryParameters.getAccessoryFamily()),
                                     Arrays.asList("accessoryFamily"));

        checkCardProcessOngoing();

        // Gets the shared tracker and the accessory module, like the processes built by the
        // factory.
        DefaultCardProcess cardProcess = new DefaultCardProcess(mProvider, mAccessoryModule, mProcessTracker, accessoryParameters, readCardProcessListener);
        cardProcess.start();
        return cardProcess;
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

    public void hardReset() {
        ((DefaultProvider) mProvider).hardReset();
        mAccessoryModule.hardReset();
        // Clears the card and non-card flags; the accessory flag is left as it is.
        mProcessTracker.reset();
    }

    private void checkCardProcessOngoing() {
        // Throws TRANSACTION_BUSY when a card process is flagged; other flags are not consulted.
        if (mProcessTracker.isCardProcessOngoing()) {
            throw new MposRuntimeException(ErrorType.TRANSACTION_BUSY, "A process is already ongoing!");
        }
    }

}
