/*
 * Carries out offline payment steps: executing, voiding, starting and finalizing refunds,
 * registering a transaction and syncing metrics. Each of these steps is handed to one offline
 * service run inside Task.callInBackground, and the public method returns immediately. The
 * service's ResultCallback forwards success or failure to the caller's callback or listener. A
 * continueWith step catches exceptions thrown inside the background call, wraps them in
 * DefaultMposError and sends them down the same failure path. The storage-based services share the
 * storages from storageProvider and the receiptFactory fixed at construction, while registration
 * uses configuration instead. Unsupported operations throw MposRuntimeException with
 * INTERNAL_INCONSISTENCY on the caller's thread, before any callback runs.
 */
package io.mpos.accessory.processing;

import bolts.Continuation;
import bolts.Task;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.internal.processing.TransactionOperations;
import io.mpos.internal.processing.callback.ConfigurationCallback;
import io.mpos.internal.processing.callback.DccCallback;
import io.mpos.internal.processing.callback.StringTransactionCallback;
import io.mpos.internal.processing.callback.SubmittedTransactionsCallback;
import io.mpos.internal.processing.callback.TransactionCallback;
import io.mpos.internal.processing.callback.TransactionResultCallback;
import io.mpos.internal.processing.callback.TransactionStringCallback;
import io.mpos.offline.ExecuteOfflineService;
import io.mpos.offline.FinalizeOfflineService;
import io.mpos.offline.MetricsOfflineService;
import io.mpos.offline.RefundOfflineService;
import io.mpos.offline.RegisterOfflineService;
import io.mpos.offline.VoidOfflineService;
import io.mpos.internal.receipt.ReceiptFactory;
import io.mpos.offline.storage.StorageProvider;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendMetricsDTO;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Transaction processor for offline mode. Work runs in background tasks on local storage;
 * operations that need the backend are not supported and throw.
 */
public final class OfflineTxProcessor extends TransactionOperations {

    /**
     * Set once at construction. storageProvider supplies the transaction and metrics storages the services
     * work on, and receiptFactory is handed to every transaction service.
     */
    final Configuration configuration;
    final StorageProvider storageProvider;
    final ReceiptFactory receiptFactory;
    /**
     * Used only by ExecuteOfflineService in processTransaction; none of the other services
     * receives it.
     */
    final ProviderMode providerMode;

    public OfflineTxProcessor(Configuration configuration, StorageProvider storageProvider, ReceiptFactory receiptFactory, ProviderMode providerMode, Provider provider) {
        super(provider);
        this.configuration = configuration;
        this.storageProvider = storageProvider;
        this.receiptFactory = receiptFactory;
        this.providerMode = providerMode;
    }

    @Override
    public final void startTransaction(final TransactionParameters parameters, Locale locale, final TransactionCallback callback) {
        // Throws on the calling thread, so the TransactionCallback is never invoked and no
        // background task is started.
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not supported in the offline mode");
    }

    @Override
    public final void synchronize(final GenericOperationSuccessFailureListener<TransactionOperations, Void> listener) {
        // Logs under the label sendMetrics, although the work here is MetricsOfflineService
        // reading the local metrics storage and not the sendMetrics method below.
        Log.d("OfflineTxProcessor", "sendMetrics");
        Task.callInBackground(new Callable() {
            @Override
            public Object call() {
                new MetricsOfflineService(storageProvider.getMetricsStorage(), new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(final Void result) {
                        // OfflineTxProcessor.this is needed because plain this would refer to the
                        // anonymous ResultCallback. The listener receives this processor as the
                        // source and null as the Void result.
                        listener.onOperationSuccess(OfflineTxProcessor.this, null);
                    }

                    @Override
                    public void onFailure(MposError error) {
                        listener.onOperationFailure(OfflineTxProcessor.this, error);
                    }
                }).execute();
                return null;
            }
        }).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                Task t = task;
                // Only reached with a faulted or cancelled task, which here means call() threw.
                // The listener then receives the wrapped exception through onOperationFailure,
                // just as it would receive an error from the service.
                if (t.isCancelled() || t.isFaulted()) {
                    MposError mposError = new DefaultMposError(t.getError());
                    listener.onOperationFailure(OfflineTxProcessor.this, mposError);
                }
                return null;
            }
        });
    }

    @Override
    public final void processTransaction(final Transaction transaction, Locale locale, final TransactionResultCallback callback) {
        Log.d("OfflineTxProcessor", "executeTransaction");
        Task.callInBackground(new Callable() {
            @Override
            public Object call() {
                // This is the only service that also receives providerMode. Both the mode and the
                // transaction storage are passed at construction, and execute() starts the work.
                new ExecuteOfflineService(transaction, providerMode, storageProvider.getTransactionStorage(), receiptFactory, new ResultCallback<Transaction>() {
                    @Override
                    public void onSuccess(final Transaction transaction) {
                        // The parameter shadows the outer transaction, so success reports the
                        // transaction the service returned, which need not be the object passed
                        // in. The failure paths report the outer transaction instead.
                        callback.success(transaction);
                    }

                    @Override
                    public void onFailure(MposError error) {
                        callback.failure(transaction, error);
                    }
                }).execute();

                return null;
            }
        }).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                Task t = task;
                if (t.isCancelled() || t.isFaulted()) {
                    MposError mposError = new DefaultMposError(t.getError());
                    // Reports the transaction that was passed to processTransaction, because no
                    // service result exists when call() threw.
                    callback.failure(transaction, mposError);
                }
                return null;
            }
        });
    }

    @Override
    public final void submitTransaction(final Transaction transaction, final TransactionResultCallback callback) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not supported in the offline mode");
    }

    @Override
    public final void voidTransaction(Transaction transaction, Locale locale, final TransactionResultCallback callback) {
        Log.d("OfflineTxProcessor", "voidTransaction");
        Task.callInBackground(new Callable() {
            @Override
            public Object call() {
                // This service is started through voidTransaction() instead of execute(); like the
                // others, it gets the transaction storage and receiptFactory.
                new VoidOfflineService(transaction, storageProvider.getTransactionStorage(), receiptFactory, new ResultCallback<Transaction>() {
                    @Override
                    public void onSuccess(final Transaction transaction) {
                        callback.success(transaction);
                    }

                    @Override
                    public void onFailure(MposError error) {
                        callback.failure(transaction, error);
                    }
                }).voidTransaction();
                return null;
            }
        }).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                Task t = task;
                if (t.isCancelled() || t.isFaulted()) {
                    MposError mposError = new DefaultMposError(t.getError());
                    callback.failure(transaction, mposError);
                }
                return null;
            }
        });

    }

    @Override
    public final void startRefund(final TransactionParameters parameters, Locale locale, final TransactionCallback callback) {
        Log.d("OfflineTxProcessor", "refundTransactions");
        Task.callInBackground(new Callable() {
            @Override
            public Object call() {
                new RefundOfflineService(parameters, storageProvider.getTransactionStorage(), receiptFactory, new ResultCallback<Transaction>() {
                    @Override
                    public void onSuccess(final Transaction transaction) {
                        callback.success(transaction);
                    }

                    @Override
                    public void onFailure(MposError error) {
                        // The TransactionCallback used by refunds gets no transaction on failure,
                        // unlike the TransactionResultCallback used by execute, void and finalize.
                        callback.failure(error);
                    }
                }).execute();
                return null;
            }
        }).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                Task t = task;
                if (t.isCancelled() || t.isFaulted()) {
                    MposError mposError = new DefaultMposError(t.getError());
                    callback.failure(mposError);
                }
                return null;
            }
        });
    }

    /**
     * Finalization also goes through local transaction storage and receiptFactory. Failures report the
     * transaction that was passed in.
     */
    @Override
    public final void refundTransaction(Transaction transaction, Locale locale, final TransactionResultCallback callback) {
        Log.d("OfflineTxProcessor", "finalizeTransaction");
        Task.callInBackground(new Callable() {
            @Override
            public Object call() {
                // FinalizeOfflineService runs here even though the method is named
                // refundTransaction. The inner transaction parameter shadows the outer one, so
                // success reports the service's result.
                new FinalizeOfflineService(transaction, storageProvider.getTransactionStorage(), receiptFactory, new ResultCallback<Transaction>() {
                    @Override
                    public void onSuccess(final Transaction transaction) {
                        callback.success(transaction);
                    }

                    @Override
                    public void onFailure(MposError error) {
                        callback.failure(transaction, error);
                    }
                }).execute();
                return null;
            }
        }).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                Task t = task;
                if (t.isCancelled() || t.isFaulted()) {
                    MposError mposError = new DefaultMposError(t.getError());
                    callback.failure(transaction, mposError);
                }
                return null;
            }
        });

    }

    @Override
    public final void fetchConfiguration(Locale locale, final ConfigurationCallback callback) {
        // Configuration cannot be fetched offline; the method throws before the callback is
        // touched.
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not supported in the offline mode");
    }

    @Override
    public final void checkTransactionStatus(TransactionParameters parameters, final TransactionStringCallback callback) {
        // Logs under the label registerTransaction, matching the RegisterOfflineService used below
        // rather than the method name.
        Log.d("OfflineTxProcessor", "registerTransaction");

        Task.callInBackground(new Callable() {
            @Override
            public Object call() {
                // Registration is built from the parameters and the configuration given at
                // construction, not from storage or receiptFactory, and it is started with
                // register().
                new RegisterOfflineService(parameters, configuration, new ResultCallback<Transaction>() {
                    @Override
                    public void onSuccess(final Transaction transaction) {
                        // The string argument is always null on success; failures carry only the
                        // error, with no transaction.
                        callback.success(transaction, null);
                    }

                    @Override
                    public void onFailure(MposError error) {
                        callback.failure(error);
                    }
                }).register();
                return null;
            }
        }).continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                Task t = task;
                if (t.isCancelled() || t.isFaulted()) {
                    MposError mposError = new DefaultMposError(t.getError());
                    callback.failure(mposError);
                }
                return null;
            }
        });
    }

    @Override
    public final void fetchSubmittedTransactions(String providerIdentifier, final List<Transaction> transactions, final SubmittedTransactionsCallback callback) {
        // Submitted-transaction lookup needs the backend, so it throws with the same
        // INTERNAL_INCONSISTENCY type used by every unsupported method here.
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not supported in the offline mode");
    }

    @Override
    public final void requestDccChoice(Transaction transaction, final DccCallback callback) {
        // DCC choice is not offered offline; the method throws before any task starts, so the
        // DccCallback is never called.
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not supported in the offline mode");
    }

    @Override
    public final void queryTransactionByReference(final String reference, final StringTransactionCallback callback) {
        // Lookup by reference is unsupported here; local lookups by string go through
        // OfflineFilterProcessor.queryTransactionsByString instead.
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not supported in the offline mode");
    }

    /**
     * Caller-supplied metrics are rejected here. synchronize is the offline path and works
     * from local metrics storage.
     */
    @Override
    public final void sendMetrics(List<BackendMetricsDTO> metrics, final GenericOperationSuccessFailureListener<TransactionOperations, Void> listener) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not supported in the offline mode");
    }

    @Override
    public final void authorizeTransaction(Transaction transaction, AccountParameters accountParameters, Locale locale, final TransactionResultCallback callback) {
        // Authorization, pre-authorization and reversal all throw on the calling thread, and their
        // callbacks are never invoked.
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not supported in the offline mode");
    }

    @Override
    public final void startPreAuth(TransactionParameters parameters, Locale locale, TransactionCallback callback) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not supported in the offline mode");
    }

    @Override
    public final void startReversal(TransactionParameters parameters, Locale locale, TransactionCallback callback) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not supported in the offline mode");
    }
}
