/*
 * Offline entry point that starts accessory and refund processes, submits the stored batch, and
 * looks up, queries or deletes stored transactions and configurations. Batch submission, lookups,
 * queries and deletions record themselves in the shared ProcessTracker while they run;
 * startTransaction only reads it, to refuse work while a card process is ongoing. A second batch
 * submission is refused while one is running, and lookups, queries and deletions raise the
 * non-card count until they finish. Lookups and queries register a listener on the provider before
 * they issue the request. That listener filters the provider's results down to the matching
 * request, then lowers the count, unregisters itself, persists the profiler and informs the
 * caller.
 */
package io.mpos.offline.process;

import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.process.factory.TransactionProcessFactory;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.helper.Profiler.TriggerSource;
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

import java.util.List;

import static io.mpos.errors.ErrorType.PARAMETER_INVALID;
import static io.mpos.errors.ErrorType.TRANSACTION_BUSY;
import static io.mpos.shared.helper.ParameterValidator.checkNull;
import static io.mpos.shared.helper.ParameterValidator.checkNullOrEmpty;
import static java.util.Arrays.asList;

public final class OfflineModuleImpl implements OfflineModule {

    private final DefaultProvider provider;
    private final ProcessTracker tracker;
    private final TransactionProcessFactory processFactory;
    /**
     * Shared profiler; lookups and queries reset it for the offline transaction-provider source
     * when they begin and persist it when their matching result arrives.
     */
    private final Profiler profiler = Profiler.getInstance();

    public OfflineModuleImpl(Provider provider, ProcessTracker tracker, TransactionProcessFactory processFactory) {
        // The cast throws ClassCastException unless the provider is a DefaultProvider.
        this.provider = (DefaultProvider) provider;
        this.tracker = tracker;
        this.processFactory = processFactory;
    }

    @Override
    public TransactionProcess startTransaction(final TransactionParameters transactionParameters,
                                               final AccessoryParameters accessoryParameters,
                                               final TransactionProcessParameters processParameters,
                                               final TransactionProcessListener listener) {

        // processParameters is left out of the null check and is passed to the factory as given.
        checkNull(asList(transactionParameters, accessoryParameters, listener), asList("transactionParameters", "accessoryParameters", "listener"));

        // Throws TRANSACTION_BUSY instead of creating a second process while the tracker reports a
        // card process in progress.
        if (tracker.isCardProcessOngoing()) {
            throw new MposRuntimeException(TRANSACTION_BUSY,
                    "A process is already ongoing!");
        }

        StartableTransactionProcess process = processFactory.createOfflineAccessoryProcess(transactionParameters, accessoryParameters, processParameters, listener);
        // The process is started before it is returned, so the caller receives a handle to a
        // process that is already running.
        process.start();
        return process;
    }

    @Override
    public TransactionProcess amendTransaction(final TransactionParameters transactionParameters, final BasicTransactionProcessListener listener) {

        checkNull(asList(transactionParameters, listener), asList("transactionParameters", "listener"));

        // Only refund parameters can amend an offline transaction; for any other type,
        // PARAMETER_INVALID is thrown with that type named in the message.
        if (transactionParameters.getParametersType() != TransactionParameters.Type.REFUND) {
            throw new MposRuntimeException(new DefaultMposError(PARAMETER_INVALID, "Cannot create a process for " + transactionParameters.getParametersType() + " TransactionParameters!"));
        }

        StartableTransactionProcess process = processFactory.createOfflineRefundProcess(transactionParameters, listener);
        process.start();
        return process;
    }

    @Override
    public SubmitTransactionsBatchProcess submitTransactionsBatch(final SubmitTransactionsBatchProcessListener listener) {

        checkNull(asList(listener), asList("listener"));

        if (tracker.isBatchSubmissionProcessOngoing()) {
            throw new MposRuntimeException(TRANSACTION_BUSY,
                    "A process is already ongoing!");
        }
        // The wrapper clears the batch flag before forwarding, so the caller's listener can
        // already start a new submission from inside onCompleted.
        SubmitTransactionsBatchProcessImpl process = new SubmitTransactionsBatchProcessImpl(provider, new SubmitTransactionsBatchProcessListener() {
            @Override
            public void onCompleted(SubmitTransactionsBatchProcessDetails details) {
                tracker.setBatchSubmissionProcessOngoing(false);
                listener.onCompleted(details);
            }
        });
        // The flag is set before start, so a second call made while this batch runs is rejected
        // with TRANSACTION_BUSY.
        tracker.setBatchSubmissionProcessOngoing(true);
        process.start();
        return process;
    }

    @Override
    public void lookupTransaction(final String transactionIdentifier, final LookupTransactionListener listener) {

        // Rejects a null or empty identifier before the tracker or profiler is touched.
        checkNullOrEmpty(asList(transactionIdentifier), asList("transactionIdentifier"));
        tracker.incrementNonCardProcessOngoing();

        profiler.resetFromTriggerSource(TriggerSource.TRANSACTION_PROVIDER, TransactionMode.OFFLINE);

        // Registered before the lookup is issued, so a result delivered during that call still
        // arrives. Results whose requestedId is null or differs from transactionIdentifier are
        // ignored and leave this listener registered.
        provider.addTransactionLookupWithTransactionIdentifierListener(new TransactionLookupWithTransactionIdentifierListener() {
            @Override
            public void onTransactionLookupWithTransactionIdentifierSuccess(String requestedId, Transaction transaction) {
                if (requestedId != null && requestedId.equals(transactionIdentifier)) {
                    // The count is lowered and the listener removed before the caller is told, so
                    // the tracker is no longer busy with this lookup when onCompleted runs.
                    tracker.decrementNonCardProcessOngoing();
                    provider.removeTransactionLookupWithTransactionIdentifierListener(this);
                    profiler.persistFromTriggerSource(TriggerSource.TRANSACTION_PROVIDER);
                    listener.onCompleted(transactionIdentifier, transaction, null);
                }
            }

            @Override
            public void onTransactionLookupWithTransactionIdentifierFailure(String requestedId, MposError error) {
                // Same cleanup as the success path; the caller receives a null transaction and the
                // provider's error.
                if (requestedId != null && requestedId.equals(transactionIdentifier)) {
                    tracker.decrementNonCardProcessOngoing();
                    provider.removeTransactionLookupWithTransactionIdentifierListener(this);
                    profiler.persistFromTriggerSource(TriggerSource.TRANSACTION_PROVIDER);
                    listener.onCompleted(transactionIdentifier, null, error);
                }
            }
        });
        provider.lookupTransactionWithTransactionIdentifierOffline(transactionIdentifier);
    }

    @Override
    public void queryTransactions(FilterParameters filterParams, final boolean descending,
                                  final int skip, final int limit, final QueryTransactionsListener listener) {

        // A null filter is replaced by a default-built FilterParameters, so both the request and
        // the matching below use a non-null filter.
        if (filterParams == null) {
            filterParams = new FilterParameters.Builder().build();
        }

        tracker.incrementNonCardProcessOngoing();
        profiler.resetFromTriggerSource(TriggerSource.TRANSACTION_PROVIDER, TransactionMode.OFFLINE);
        // The callback parameters reuse the names descending, skip and limit, so these copies keep
        // the original request visible to isRequestedQuery.
        final FilterParameters requestedParams = filterParams;
        final boolean requestedDescending = descending;
        final int requestedSkip = skip;
        final int requestedLimit = limit;

        provider.addQueryTransactionsListener(new io.mpos.provider.listener.QueryTransactionsListener() {
            @Override
            public void onQueryTransactionsSuccess(FilterParameters queryParams, boolean descending, int skip, int limit, List<Transaction> transactions) {
                // Results for other queries are ignored and leave this listener registered until
                // its own result arrives.
                if (!isRequestedQuery(queryParams, descending, skip, limit)) {
                    return;
                }
                tracker.decrementNonCardProcessOngoing();
                provider.removeQueryTransactionsListener(this);
                profiler.persistFromTriggerSource(TriggerSource.TRANSACTION_PROVIDER);
                // The caller receives the echoed query parameters and a null error.
                listener.onCompleted(queryParams, descending, skip, limit, transactions, null);
            }

            @Override
            public void onQueryTransactionsFailure(FilterParameters parameters, boolean descending, int skip, int limit, MposError error) {
                if (!isRequestedQuery(parameters, descending, skip, limit)) {
                    return;
                }
                tracker.decrementNonCardProcessOngoing();
                provider.removeQueryTransactionsListener(this);
                profiler.persistFromTriggerSource(TriggerSource.TRANSACTION_PROVIDER);
                // On failure the transaction list passed on is null.
                listener.onCompleted(parameters, descending, skip, limit, null, error);
            }

            // Matches the filter by identity or equals, and descending, skip and limit exactly.
            // For example, a request for skip 0, limit 20 ignores a result for skip 20, limit 20,
            // even with the same filter.
            private boolean isRequestedQuery(FilterParameters params, boolean descending, int skip, int limit) {
                return (params == requestedParams || requestedParams.equals(params))
                        && descending == requestedDescending && skip == requestedSkip && limit == requestedLimit;
            }
        });
        // Issued with the defaulted filter after the listener is registered.
        provider.queryTransactionsOffline(filterParams, descending, skip, limit);
    }

    @Override
    public void deleteStoredTransactions(final DeleteStoredTransactionsListener listener) {

        checkNull(asList(listener), asList("listener"));

        // Counted as non-card work until the wrapped listener runs, which lowers the count before
        // forwarding the error (null on success).
        tracker.incrementNonCardProcessOngoing();

        DeleteStoredTransactionsProcess process = new DeleteStoredTransactionsProcess(provider,
                new DeleteStoredTransactionsListener() {
                    @Override
                    public void onCompleted(MposError error) {
                        tracker.decrementNonCardProcessOngoing();
                        listener.onCompleted(error);
                    }
                }
        );

        process.execute();
    }

    @Override
    public void deleteStoredConfigurations(final DeleteStoredConfigurationsListener listener) {

        checkNull(asList(listener), asList("listener"));

        // Same bookkeeping as deleteStoredTransactions: the count is raised here and lowered in
        // the wrapper before the caller's listener is called.
        tracker.incrementNonCardProcessOngoing();

        DeleteStoredConfigurationsProcess process = new DeleteStoredConfigurationsProcess(provider,
                new DeleteStoredConfigurationsListener() {
                    @Override
                    public void onCompleted(MposError error) {
                        tracker.decrementNonCardProcessOngoing();
                        listener.onCompleted(error);
                    }
                });

        process.execute();
    }
}
