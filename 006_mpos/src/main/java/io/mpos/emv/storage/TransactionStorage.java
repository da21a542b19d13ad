/*
 * Keeps offline transactions in a RecordStore keyed by each transaction's identifier, converting
 * between Transaction objects and LocalOfflineTransactionDTO on the way in and out. Inserts,
 * updates, lookups, windowed queries and deletes each run on a bolts background task and report
 * once through their ResultCallback from that thread. Both converters share one
 * DTOConversionHelper and the DateFormat given to the constructor, so dates written by insert or
 * update are read back with the same format. toMposError maps StorageException results to
 * MposError, and other exceptions escape to the task continuation.
 */
package io.mpos.emv.storage;

import bolts.Task;

import io.mpos.internal.callback.ResultCallback;
import io.mpos.network.sydatra.support.FailureContinuation;
import io.mpos.emv.persistence.Record;
import io.mpos.emv.persistence.RecordStore;
import io.mpos.emv.persistence.StorageException;
import io.mpos.emv.persistence.StorageResult;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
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

public class TransactionStorage implements io.mpos.offline.storage.TransactionStorage {

    private final RecordStore<LocalOfflineTransactionDTO> database;
    private final OfflineTransactionDtoToTransactionConverter transactionFromDto;
    private final TransactionToOfflineTransactionDtoConverter transactionToDto;

    public TransactionStorage(RecordStore<LocalOfflineTransactionDTO> database, DateFormat dateFormat) {
        this.database = database;

        DTOConversionHelper dtoHelper = new DTOConversionHelper();
        this.transactionFromDto = new OfflineTransactionDtoToTransactionConverter(dtoHelper, dateFormat);
        this.transactionToDto = new TransactionToOfflineTransactionDtoConverter(dtoHelper, dateFormat);
    }

    @Override
    public void insertTransaction(final Transaction transaction,
                                  final ResultCallback<Void> callback) {
        Log.i("TransactionsStorage", "insertTransaction");
        // Bolts runs the continuation after the task ends, whether it returned or threw; the
        // continuation gets the same callback.
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // The cast requires the DefaultTransaction implementation. Any other
                    // Transaction throws ClassCastException, which the StorageException catch does
                    // not handle and which therefore reaches the continuation.
                    LocalOfflineTransactionDTO dto = transactionToDto
                            .createLocalOfflineTransactionDTO((DefaultTransaction) transaction);
                    Record<LocalOfflineTransactionDTO> record = new Record<>(dto);
                    // The transaction's identifier is the record key, the same value
                    // lookupTransaction and updateTransaction use to reach it.
                    database.insert(transaction.getIdentifier(), record);
                    callback.onSuccess(null);
                } catch (StorageException e) {
                    Log.d("TransactionsStorage", "insert failed:" + e.getMessage());
                    MposError error = toMposError(e);
                    callback.onFailure(error);
                }
                return null;
            }
        }).continueWith(FailureContinuation.<Void>forCallback("Insert transaction", callback));
    }

    @Override
    public void updateTransaction(final Transaction transaction,
                                  final ResultCallback<Void> callback) {
        Log.i("TransactionsStorage", "updateTransaction");
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // The full DTO is built again from the transaction's current state and handed
                    // to the store under the identifier key used by insertTransaction.
                    LocalOfflineTransactionDTO dto = transactionToDto
                            .createLocalOfflineTransactionDTO((DefaultTransaction) transaction);
                    Record<LocalOfflineTransactionDTO> record = new Record<>(dto);
                    // Uses update rather than insert; the store decides how a missing or existing
                    // key is treated, and toMposError maps any StorageException it raises.
                    database.update(transaction.getIdentifier(), record);
                    callback.onSuccess(null);
                } catch (StorageException e) {
                    Log.d("TransactionsStorage", "update failed:" + e.getMessage());
                    MposError error = toMposError(e);
                    callback.onFailure(error);
                }
                return null;
            }
        }).continueWith(FailureContinuation.<Void>forCallback("Update transaction", callback));
    }

    @Override
    public void deleteTransactions(final int offset, final int limit,
                                   final ResultCallback<Void> callback) {
        Log.i("TransactionsStorage", "deleteTransactionsOffset:" + offset + " limit:" + limit);
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // Same offset and limit convention as queryTransactions; the store performs
                    // the range delete.
                    database.deleteRange(offset, limit);
                    callback.onSuccess(null);
                } catch (StorageException e) {
                    Log.d("TransactionsStorage", "delete failed:" + e.getMessage());
                    MposError error = toMposError(e);
                    callback.onFailure(error);
                }
                return null;
            }
        }).continueWith(FailureContinuation.<Void>forCallback("Delete transactions", callback));
    }

    @Override
    public void deleteAllTransactions(final ResultCallback<Void> callback) {
        Log.i("TransactionsStorage", "deleteAllTransactions");
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // Clears every record in this store in one call; failures are reported the
                    // same way as the other deletes.
                    database.deleteAll();
                    callback.onSuccess(null);
                } catch (StorageException e) {
                    Log.d("TransactionsStorage", "delete all failed:" + e.getMessage());
                    MposError error = toMposError(e);
                    callback.onFailure(error);
                }
                return null;
            }
        }).continueWith(FailureContinuation.<Void>forCallback("Delete all transactions", callback));
    }

    @Override
    public void lookupTransaction(final String identifier, final boolean loadDetails,
                                  final ResultCallback<Transaction> callback) {
        Log.i("TransactionsStorage", "lookupTransaction");
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // An identifier that the store reports as NOT_FOUND is delivered to the
                    // callback as TRANSACTION_REFERENCE_NOT_FOUND.
                    StorageResult<LocalOfflineTransactionDTO> result = database.get(identifier);
                    // loadDetails is forwarded unchanged to the converter.
                    Transaction transaction = transactionFromDto.createTransaction(result.
                            getRecord().getValue(), loadDetails);
                    callback.onSuccess(transaction);
                } catch (StorageException e) {
                    Log.d("TransactionsStorage", "lookup failed");
                    MposError error = toMposError(e);
                    callback.onFailure(error);
                }
                return null;
            }
        }).continueWith(FailureContinuation.<Void>forCallback("Lookup transaction", callback));
    }

    @Override
    public void queryTransactions(final int offset, final int limit, final boolean loadDetails,
                                  final ResultCallback<List<Transaction>> callback) {
        Log.i("TransactionsStorage", "queryTransaction");
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // Each record in the window is converted with the same loadDetails flag; if
                    // the store returns none, the callback receives an empty list.
                    StorageResult<LocalOfflineTransactionDTO> result = database.query(offset, limit);
                    List<Transaction> transactions = new ArrayList<>();
                    for (Record<LocalOfflineTransactionDTO> record : result.getRecords()) {
                        transactions.add(transactionFromDto.createTransaction(record.getValue(),
                                loadDetails));
                    }
                    // The whole list is built before onSuccess, so a conversion failure on any
                    // record means this path reports no partial result.
                    callback.onSuccess(transactions);
                } catch (StorageException e) {
                    MposError error = toMposError(e);
                    callback.onFailure(error);
                }
                return null;
            }
        }).continueWith(FailureContinuation.<Void>forCallback("Query transaction", callback));
    }

    /**
     * INVALID_PARAMETER becomes PARAMETER_INVALID and NOT_FOUND becomes
     * TRANSACTION_REFERENCE_NOT_FOUND, both keeping the store's message. Every other result, named
     * or not, wraps the exception in a DefaultMposError.
     */
    private MposError toMposError(StorageException e) {
        switch (e.getResult()) {
            case INVALID_PARAMETER:
                return new DefaultMposError(ErrorType.PARAMETER_INVALID, e.getMessage());
            case NOT_FOUND:
                return new DefaultMposError(ErrorType.TRANSACTION_REFERENCE_NOT_FOUND,
                        e.getMessage());
            case INSERT_FAILED:
            case READ_FAILED:
            case UPDATE_FAILED:
            case DELETE_FAILED:
            default:
                return new DefaultMposError(e);
        }
    }
}
