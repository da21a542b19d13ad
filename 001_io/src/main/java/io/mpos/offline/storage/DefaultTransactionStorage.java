/*
 * Persists offline transactions in a document store keyed by each transaction's identifier. It
 * converts between Transaction and LocalOfflineTransactionDTO using two converters that share one
 * helper and the injected date format. Each method runs its store work on a Bolts background
 * thread and reports through the caller's callback from there. A StorageException is caught inside
 * the work and translated by toMposError. Any other exception, such as a failed cast or a
 * converter error, faults the task, and TransactionContinuation reports it as
 * INTERNAL_INCONSISTENCY.
 */
package io.mpos.offline.storage;

import bolts.Continuation;
import bolts.Task;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.internal.persistence.DocumentStore;
import io.mpos.storage.Item;
import io.mpos.storage.ItemList;
import io.mpos.storage.StorageException;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.offline.OfflineTransactionDtoToTransactionConverter;
import io.mpos.shared.offline.TransactionToOfflineTransactionDtoConverter;
import io.mpos.shared.offline.dto.LocalOfflineTransactionDTO;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class DefaultTransactionStorage implements TransactionStorage {

    /**
     * Document channel for offline transactions; entries are keyed by Transaction.getIdentifier().
     */
    private final DocumentStore<LocalOfflineTransactionDTO> store;
    private final OfflineTransactionDtoToTransactionConverter fromDtoConverter;
    private final TransactionToOfflineTransactionDtoConverter toDtoConverter;

    public DefaultTransactionStorage(DocumentStore<LocalOfflineTransactionDTO> store, DateFormat dateFormat) {
        this.store = store;
        DTOConversionHelper helper = new DTOConversionHelper();
        // Both converters receive the same helper and date format object, so writing and reading
        // dates go through the same formatter.
        this.fromDtoConverter = new OfflineTransactionDtoToTransactionConverter(helper, dateFormat);
        this.toDtoConverter = new TransactionToOfflineTransactionDtoConverter(helper, dateFormat);
    }


    @Override
    public void insertTransaction(final Transaction transaction, final ResultCallback<Void> callback) {

        Log.i("TransactionsStorage", "insertTransaction");
        // Returns immediately; conversion, save and callback run on a background thread.
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    LocalOfflineTransactionDTO offlineTransactionDTO =
                            toDtoConverter.createLocalOfflineTransactionDTO((DefaultTransaction) transaction);
                    Item<LocalOfflineTransactionDTO> item = new Item<>(offlineTransactionDTO);
                    // The transaction identifier is the key, so lookupTransaction with the same
                    // identifier finds this entry.
                    store.save(transaction.getIdentifier(), item);
                    callback.onSuccess(null);
                } catch (StorageException e) {
                    Log.d("TransactionsStorage","insert failed:" + e.getMessage());
                    MposError err = DefaultTransactionStorage.toMposError(DefaultTransactionStorage.this, e);
                    callback.onFailure(err);
                }
                return null;
            }
        }).continueWith(new TransactionContinuation<>(callback));
    }

    @Override
    public void updateTransaction(final Transaction transaction, final ResultCallback<Void> callback) {
        Log.i("TransactionsStorage", "updateTransaction");

        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // Same cast requirement as insertTransaction: a non-DefaultTransaction faults
                    // the task instead of reaching the catch.
                    LocalOfflineTransactionDTO offlineTransactionDTO =
                            toDtoConverter.createLocalOfflineTransactionDTO((DefaultTransaction) transaction);
                    Item<LocalOfflineTransactionDTO> item = new Item<>(offlineTransactionDTO);
                    // Uses the same save call and identifier key as insertTransaction.
                    store.save(transaction.getIdentifier(), item);
                    callback.onSuccess(null);
                } catch (StorageException e) {
                    Log.d("TransactionsStorage", "update failed:" + e.getMessage());
                    MposError err = DefaultTransactionStorage.toMposError(DefaultTransactionStorage.this, e);
                    callback.onFailure(err);
                }
                return null;
            }
        }).continueWith(new TransactionContinuation<>(callback));
    }

    @Override
    public void deleteTransactions(final int offset,final int limit,final ResultCallback<Void> callback) {
        // Always deletes the first 50 entries; offset and limit are not applied.
        Log.i("TransactionsStorage", "deleteTransactions" + "Offset:" + 0 + " limit:" + 50);
            Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    store.deleteRange(0, 50);
                    callback.onSuccess(null);
                } catch (StorageException e) {
                    Log.d("TransactionsStorage", "delete failed:" + e.getMessage());
                    callback.onFailure(DefaultTransactionStorage.toMposError(DefaultTransactionStorage.this, e));
                }
                return null;
            }
        }).continueWith(new TransactionContinuation<>(callback));
    }

    @Override
    public void deleteAllTransactions(final ResultCallback<Void> callback) {
        Log.i("TransactionsStorage", "deleteAllTransactions" );
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // Passing Integer.MAX_VALUE as the limit from offset 0 reaches every stored
                    // entry, unlike the fixed batch of 50 used by deleteTransactions.
                    store.deleteRange(0, Integer.MAX_VALUE);
                    // Close runs only after the delete succeeds; if deleteRange throws, control
                    // jumps to the catch and close is skipped.
                    store.close();
                    callback.onSuccess(null);
                } catch (StorageException e) {

                    Log.d("TransactionsStorage", "delete all failed:" + e.getMessage());
                    MposError err = DefaultTransactionStorage.toMposError(DefaultTransactionStorage.this, e);
                    callback.onFailure(err);
                }
                return null;
            }
        }).continueWith(new TransactionContinuation<>(callback));
    }

    @Override
    public void lookupTransaction(final String identifier, final boolean loadDetails, final ResultCallback<Transaction> callback) {
        Log.i("TransactionsStorage", "lookupTransaction");
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // Loads by the same identifier that insertTransaction and updateTransaction
                    // use as the key.
                    ItemList<LocalOfflineTransactionDTO> result = store.load(identifier);
                    // Only the first item is used; any further items returned for the identifier
                    // are ignored.
                    Item<LocalOfflineTransactionDTO> item = result.first();
                    LocalOfflineTransactionDTO value = item.getValue();
                    // loadDetails is passed through to the converter, which decides how much of
                    // the DTO goes into the Transaction.
                    Transaction transaction = fromDtoConverter.createTransaction(value, loadDetails);
                    callback.onSuccess(transaction);
                } catch (StorageException e) {
                    Log.d("TransactionsStorage", "lookup failed");

                    MposError err = DefaultTransactionStorage.toMposError(DefaultTransactionStorage.this, e);
                    callback.onFailure(err);
                }
                return null;
            }
        }).continueWith(new TransactionContinuation<>(callback));
    }

    @Override
    public void queryTransactions(final int offset,final int limit,final boolean loadDetails, final ResultCallback<List<Transaction>> callback) {
        Log.i("TransactionsStorage", "queryTransaction");
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // Unlike the delete and metrics methods, the caller's offset and limit are
                    // passed straight to the store.
                    ItemList<LocalOfflineTransactionDTO> result = store.loadRange(offset, limit);
                    List<Transaction> items = new ArrayList<>();
                    // Converts each DTO in the order the store returns them; an empty range passes
                    // an empty list to onSuccess.
                    for (Item<LocalOfflineTransactionDTO> item : result.getItems()) {
                        LocalOfflineTransactionDTO dto = item.getValue();
                        items.add(fromDtoConverter.createTransaction(dto, loadDetails));
                    }
                    callback.onSuccess(items);
                } catch (StorageException e) {
                    MposError err = DefaultTransactionStorage.toMposError(DefaultTransactionStorage.this, e);
                    callback.onFailure(err);
                }
                return null;
            }
        }).continueWith(new TransactionContinuation<>(callback));
    }

    /**
     * Maps a storage failure kind to an MposError: DataNotFound becomes
     * TRANSACTION_REFERENCE_NOT_FOUND and InvalidParameter becomes PARAMETER_INVALID, both keeping
     * the exception's message, while the other listed kinds wrap the exception. Example: when the
     * store reports DataNotFound for lookupTransaction's identifier, the callback receives
     * TRANSACTION_REFERENCE_NOT_FOUND.
     */
    private static MposError toMposError(DefaultTransactionStorage store, StorageException error){
        switch (error.getKind()){
            case InternalInconsistency:
            case UnknownError:
            case BadFormat:
            case CannotLockStorage: {
                return new DefaultMposError(error);
            }
            case DataNotFound:{
                return new DefaultMposError(ErrorType.TRANSACTION_REFERENCE_NOT_FOUND, error.getMessage());
            }
            case InvalidParameter:{
                return new DefaultMposError(ErrorType.PARAMETER_INVALID, error.getMessage());
            }

        }
        // Covers any kind the switch does not list by wrapping the exception.
        return new DefaultMposError(error);
    }

    /**
     * Chained after each background task to report exceptions that the task's own catch block did
     * not handle.
     */
    final class TransactionContinuation<T> implements Continuation {

        private ResultCallback<T> callback;

        TransactionContinuation(ResultCallback<T> callback) {
            this.callback = callback;
        }

        @Override
        public Object then(Task task) {
            // Normal completion was already reported from inside call(), so only cancelled or
            // faulted tasks produce a failure here.
            if (task.isCancelled() || task.isFaulted()) {
                final DefaultMposError err = new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "Transaction storage error:" + task.getError());
                // Keeps the original exception attached so its cause is available beyond the
                // message text.
                err.add(task.getError());
                callback.onFailure(err);
            }
            return null;
        }
    }
}
