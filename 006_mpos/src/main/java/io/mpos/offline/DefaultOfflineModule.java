/*
 * Runs offline transaction operations by passing them to a provider and a process factory, and
 * records what is running in a shared process tracker. Card transactions and amendments are built
 * by the factory and started at once, while batch submission and deletions build their own process
 * objects around the provider. Starting a transaction is refused while a card process runs, and a
 * new batch is refused while another batch runs. Lookups and queries register a one-shot provider
 * listener before sending the offline request; on success or failure that listener lowers the
 * non-card counter, unregisters itself, persists profiler data and forwards the result.
 */
package io.mpos.offline;

import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.offline.process.DeleteStoredConfigurationsProcess;
import io.mpos.offline.process.DeleteStoredTransactionsProcess;
import io.mpos.offline.process.SubmitTransactionsBatchProcessImpl;
import io.mpos.processes.TransactionProcessFactory;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.shared.helper.ParameterValidator;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.DeleteStoredConfigurationsListener;
import io.mpos.transactionprovider.DeleteStoredTransactionsListener;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactionprovider.LookupTransactionListener;
import io.mpos.transactionprovider.QueryTransactionsListener;
import io.mpos.transactionprovider.StartableTransactionProcess;
import io.mpos.transactionprovider.SubmitTransactionsBatchProcess;
import io.mpos.transactionprovider.TransactionProcess;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactionprovider.offline.OfflineModule;
import io.mpos.transactionprovider.offline.SubmitTransactionsBatchProcessDetails;
import io.mpos.transactionprovider.offline.SubmitTransactionsBatchProcessListener;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Arrays;
import java.util.List;

public class DefaultOfflineModule implements OfflineModule {

    private final DefaultProvider provider;
    private final ProcessTracker processTracker;
    private final TransactionProcessFactory processFactory;
    /**
     * One profiler instance is shared: each lookup or query resets it for offline mode and
     * persists it again when its result arrives.
     */
    private final Profiler profiler = Profiler.getInstance();

    public DefaultOfflineModule(Provider provider, ProcessTracker processTracker, TransactionProcessFactory processFactory) {
        // The cast means any Provider that is not a DefaultProvider fails here, at construction,
        // with a ClassCastException.
        this.provider = (DefaultProvider) provider;
        this.processTracker = processTracker;
        this.processFactory = processFactory;
    }

    @Override
    public TransactionProcess startTransaction(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessParameters processParameters, TransactionProcessListener listener) {
        // processParameters is not part of this check, so a null value reaches the factory
        // unchanged.
        ParameterValidator.checkNull(Arrays.asList(transactionParameters, accessoryParameters, listener), Arrays.asList("transactionParameters", "accessoryParameters", "listener"));
        // Only an ongoing card process blocks a new transaction; batch submissions and non-card
        // work counted by the tracker do not.
        if(processTracker.isCardProcessOngoing()) {
            throw new MposRuntimeException(ErrorType.TRANSACTION_BUSY, "A process is already ongoing!");
        }
        StartableTransactionProcess process = processFactory.createOfflineStartProcess(transactionParameters, accessoryParameters, processParameters, listener);
        process.start();
        return process;
    }

    @Override
    public TransactionProcess amendTransaction(TransactionParameters transactionParameters, BasicTransactionProcessListener listener) {
        ParameterValidator.checkNull(Arrays.asList(transactionParameters, listener), Arrays.asList("transactionParameters", "listener"));
        // Amendments skip the busy check entirely and start even while a card process is running.
        StartableTransactionProcess process = processFactory.createOfflineAmendmentProcess(transactionParameters, listener);
        process.start();
        return process;
    }

    @Override
    public SubmitTransactionsBatchProcess submitTransactionsBatch(final SubmitTransactionsBatchProcessListener listener) {
        ParameterValidator.checkNull(Arrays.asList(listener), Arrays.asList("listener"));
        if(processTracker.isBatchSubmissionProcessOngoing()) {
            throw new MposRuntimeException(ErrorType.TRANSACTION_BUSY, "A process is already ongoing!");
        }
        // The wrapper clears the batch flag before it forwards completion, so the caller's
        // onCompleted may start a new batch without being refused as busy.
        SubmitTransactionsBatchProcessImpl batchProcess = new SubmitTransactionsBatchProcessImpl(provider, new SubmitTransactionsBatchProcessListener() {
            @Override
            public void onCompleted(SubmitTransactionsBatchProcessDetails details) {
                processTracker.setBatchSubmissionProcessOngoing(false);
                listener.onCompleted(details);
            }
        });
        // The flag is set only after validation and construction succeed, so a failed call above
        // leaves it untouched.
        processTracker.setBatchSubmissionProcessOngoing(true);
        batchProcess.start();
        return batchProcess;
    }

    @Override
    public void lookupTransaction(final String transactionIdentifier, final LookupTransactionListener listener) {
        // Only the identifier is validated here; the listener is not checked.
        ParameterValidator.checkNullOrEmpty(Arrays.asList(transactionIdentifier), Arrays.asList("transactionIdentifier"));
        processTracker.incrementNonCardProcessOngoing();
        profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER, TransactionMode.OFFLINE);
        // The listener is registered before the request is sent, so a result the provider reports
        // straight away is still caught.
        provider.addTransactionLookupWithTransactionIdentifierListener(new TransactionLookupWithTransactionIdentifierListener() {
            // only react to results for the identifier this lookup was started with
            @Override
            public void onTransactionLookupWithTransactionIdentifierSuccess(String identifier, Transaction transaction) {
                // Results for other identifiers pass through and leave this listener registered; a
                // null identifier never matches, so the counter and registration stay as they are.
                if(identifier != null && identifier.equals(transactionIdentifier)) {
                    processTracker.decrementNonCardProcessOngoing();
                    // Removing itself makes the listener one-shot, so a later result for the same
                    // identifier cannot complete the caller's listener a second time.
                    provider.removeTransactionLookupWithTransactionIdentifierListener(this);
                    profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
                    listener.onCompleted(transactionIdentifier, transaction, null);
                }
            }

            @Override
            public void onTransactionLookupWithTransactionIdentifierFailure(String identifier, MposError error) {
                if(identifier != null && identifier.equals(transactionIdentifier)) {
                    processTracker.decrementNonCardProcessOngoing();
                    provider.removeTransactionLookupWithTransactionIdentifierListener(this);
                    profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
                    listener.onCompleted(transactionIdentifier, null, error);
                }
            }
        });
        provider.lookupTransactionWithTransactionIdentifierOffline(transactionIdentifier);
    }

    @Override
    public void queryTransactions(FilterParameters parameters, final boolean ascending, final int offset, final int limit, final QueryTransactionsListener listener) {
        // A null filter is replaced by a FilterParameters built with no options set, so the
        // provider never receives null.
        if(parameters == null) {
            parameters = new FilterParameters.Builder().build();
        }
        processTracker.incrementNonCardProcessOngoing();
        profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER, TransactionMode.OFFLINE);
        // The fully qualified name is needed because the imported QueryTransactionsListener is the
        // caller-facing type of the same name.
        provider.addQueryTransactionsListener(new io.mpos.provider.listener.QueryTransactionsListener() {
            @Override
            public void onQueryTransactionsSuccess(FilterParameters filterParameters, boolean ascendingValue, int offsetValue, int limitValue, List<Transaction> transactions) {
                processTracker.decrementNonCardProcessOngoing();
                provider.removeQueryTransactionsListener(this);
                profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
                listener.onCompleted(filterParameters, ascendingValue, offsetValue, limitValue, transactions, null);
            }

            @Override
            public void onQueryTransactionsFailure(FilterParameters filterParameters, boolean ascendingValue, int offsetValue, int limitValue, MposError error) {
                processTracker.decrementNonCardProcessOngoing();
                provider.removeQueryTransactionsListener(this);
                profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
                listener.onCompleted(filterParameters, ascendingValue, offsetValue, limitValue, null, error);
            }
        });
        provider.queryTransactionsOffline(parameters, ascending, offset, limit);
    }

    @Override
    public void deleteStoredTransactions(final DeleteStoredTransactionsListener listener) {
        ParameterValidator.checkNull(Arrays.asList(listener), Arrays.asList("listener"));
        processTracker.incrementNonCardProcessOngoing();
        // The wrapper lowers the non-card counter before it forwards the error value, whether or
        // not that value is null.
        DeleteStoredTransactionsProcess process = new DeleteStoredTransactionsProcess(provider, new DeleteStoredTransactionsListener() {
            @Override
            public void onCompleted(MposError error) {
                processTracker.decrementNonCardProcessOngoing();
                listener.onCompleted(error);
            }

        });
        // The process is run with execute rather than start; the counter raised above goes back
        // down only through the wrapper's onCompleted.
        process.execute();
    }

    @Override
    public void deleteStoredConfigurations(final DeleteStoredConfigurationsListener listener) {
        ParameterValidator.checkNull(Arrays.asList(listener), Arrays.asList("listener"));
        processTracker.incrementNonCardProcessOngoing();
        DeleteStoredConfigurationsProcess process = new DeleteStoredConfigurationsProcess(provider, new DeleteStoredConfigurationsListener() {
            @Override
            public void onCompleted(MposError error) {
                processTracker.decrementNonCardProcessOngoing();
                listener.onCompleted(error);
            }

        });
        process.execute();
    }
}
