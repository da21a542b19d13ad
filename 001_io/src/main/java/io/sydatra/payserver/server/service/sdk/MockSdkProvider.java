/*
 * Stands in for the payment SDK. Each SdkProvider call checks its required arguments, records them
 * in a MockSdkProviderValueHolder that tests read back through getValueHolder, and then answers
 * through the caller's listener. Two switches choose the outcome wherever a method has a branch
 * for them: errorMode gives an error result and askForSignature gives a signature request. Both
 * are set through public setters and cleared by hardReset. Successful executions and amendments go
 * to a single worker thread, which sleeps EXECUTE_DURATION milliseconds before calling
 * onCompleted, so that result arrives asynchronously. All other outcomes reach the listener on the
 * calling thread before the method returns.
 */
package io.sydatra.payserver.server.service.sdk;

import android.graphics.Bitmap;

import com.google.common.base.Strings;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactionprovider.TransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactionprovider.configuration.SynchronizeConfigurationProcessListener;
import io.mpos.transactionprovider.offline.OfflineModuleStatus;
import io.mpos.transactionprovider.offline.SubmitTransactionsBatchProcessDetails;
import io.mpos.transactionprovider.offline.SubmitTransactionsBatchProcessListener;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.Currency;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.offline.SubmittedTransaction;
import io.mpos.transactions.parameters.TransactionParameters;
import io.sydatra.payserver.server.service.operation.SdkCurrentExecuteProcess;
import io.sydatra.payserver.server.service.sdk.listener.ExecuteTransactionListener;
import io.sydatra.payserver.server.service.sdk.listener.GeneralProcessTransactionListener;
import io.sydatra.payserver.server.service.sdk.listener.GetTransactionListener;
import io.sydatra.payserver.server.service.sdk.listener.QueryTransactionsListener;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MockSdkProvider implements SdkProvider {
    /**
     * Delay in milliseconds that the worker sleeps before it reports a successful execution or
     * amendment. With 500, a completion arrives about half a second after the task is queued.
     */
    public final static int EXECUTE_DURATION = 500;

    /**
     * Returned unchanged by getSdkAccessoryModuleProvider; hardReset does not replace it.
     */
    private SdkAccessoryModuleProvider sdkAccessoryModuleProvider = new MockSdkAccessoryModuleProvider();
    /**
     * When true, every method that takes a listener reports a SERVER_ERROR instead of succeeding.
     * It is checked before askForSignature, so it wins when both are set.
     */
    private boolean errorMode = false;
    /**
     * When true and errorMode is false, the two execute variants that take an
     * ExecuteTransactionListener call onCustomerSignatureRequired and queue no worker task, so
     * this provider sends no onCompleted for that call.
     */
    private boolean askForSignature = false;

    /**
     * A single thread runs queued completions one after another in submission order. Two
     * successful executions queued together complete roughly 500 ms and 1000 ms later.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Set to true when a successful execution is queued or by setIsAskingForSignature. The worker
     * sets it back to false just before it notifies the listener, or when its sleep is
     * interrupted, so both the caller thread and the worker thread write it.
     */
    private boolean isExecuting = false;
    /**
     * Set only by setIsAskingForSignature and cleared by hardReset.
     */
    private boolean isAskingForSignature = false;


    /**
     * Captures the arguments of the latest calls. hardReset swaps in a fresh instance, so a
     * reference obtained earlier from getValueHolder keeps the old values.
     */
    private MockSdkProviderValueHolder valueHolder = new MockSdkProviderValueHolder();

    @Override
    public void initWithCredentials(ProviderMode providerMode, MerchantCredentials merchantCredentials) throws MposRuntimeException {
        // A null mode, or an identifier or secret that is null or empty, is rejected before
        // anything is stored, so a failed call leaves the earlier login values in place.
        if(providerMode == null || Strings.isNullOrEmpty(merchantCredentials.getMerchantIdentifier()) || Strings.isNullOrEmpty(merchantCredentials.getMerchantSecret())) {
            throw new MposRuntimeException(ErrorType.PARAMETER_MISSING);
        }

        valueHolder.setLoginProviderMode(providerMode);
        valueHolder.setLoginMerchantIdentifier(merchantCredentials.getMerchantIdentifier());
        valueHolder.setLoginMerchantSecret(merchantCredentials.getMerchantSecret());
    }

    @Override
    public boolean isInitialized() {
        // Initialization is judged only by a stored provider mode, which initWithCredentials
        // writes only after its checks pass. hardReset drops it, so this returns false again
        // afterwards.
        return valueHolder.getLoginProviderMode() != null;
    }

    @Override
    public void getTransaction(String transactionIdentifier, TransactionMode transactionMode, GetTransactionListener listener) {
        // Only a null identifier is rejected; any other string is recorded and passed to the
        // listener.
        if(transactionIdentifier == null) {
            throw new MposRuntimeException(ErrorType.PARAMETER_MISSING);
        }
        valueHolder.setGetTransactionIdentifier(transactionIdentifier);
        valueHolder.setTransactionMode(transactionMode);

        // Either way the listener is called synchronously with no transaction; only the error
        // argument differs.
        if(errorMode) {
            listener.onCompleted(transactionIdentifier, null, new DefaultMposError(ErrorType.SERVER_ERROR));
        } else {
            listener.onCompleted(transactionIdentifier, null, null);
        }
    }

    @Override
    public void queryTransactions(FilterParameters filterParameters, Boolean includeReceipts, Integer offset, Integer limit, TransactionMode transactionMode, QueryTransactionsListener listener) {
        // None of these arguments is checked, so nulls are recorded as given.
        valueHolder.setQueryFilterParameters(filterParameters);
        valueHolder.setQueryIncludeReceipts(includeReceipts);
        valueHolder.setQueryOffset(offset);
        valueHolder.setQueryLimit(limit);
        valueHolder.setTransactionMode(transactionMode);

        // An error yields a null list plus a SERVER_ERROR, and success yields an empty list with
        // no error.
        if(errorMode) {
            listener.onCompleted(null, new DefaultMposError(ErrorType.SERVER_ERROR));
        } else {
            listener.onCompleted(Collections.emptyList(), null);
        }
    }

    @Override
    public SdkCurrentExecuteProcess executeTransaction(String sessionIdentifier, AccessoryParameters accessoryParameters, TransactionProcessParameters transactionProcessParameters, ExecuteTransactionListener executeTransactionListener) throws MposRuntimeException {
        // Unlike the other execute variants, this one requires a non-empty session identifier and
        // leaves the accessory and process parameters unchecked.
        if(sessionIdentifier == null || sessionIdentifier.isEmpty()) {
            throw new MposRuntimeException(ErrorType.PARAMETER_MISSING);
        }

        valueHolder.setExecuteAccessoryParameters(accessoryParameters);
        valueHolder.setExecuteSessionIdentifier(sessionIdentifier);
        valueHolder.setExecuteTransactionProcessParameters(transactionProcessParameters);

        // The error and signature outcomes are delivered on the calling thread before this method
        // returns, and in those branches isExecuting is left unchanged.
        if(errorMode) {
            executeTransactionListener.onCompleted(null, new ErrorTransactionProcessDetails());
        } else if(askForSignature) {
            executeTransactionListener.onCustomerSignatureRequired();
        } else {
            // In this variant the result does not depend on the arguments: it is a 10 EUR charge
            // marked APPROVED, which the worker reports after the delay.
            DefaultTransaction transaction = new DefaultTransaction(BigDecimal.TEN, Currency.EUR, TransactionType.CHARGE);
            transaction.setStatus(TransactionStatus.APPROVED);
            isExecuting = true;
            executor.submit(new ExecuteTransactionExecutor(transaction, executeTransactionListener));
        }

        // A new handle whose methods do nothing is returned in every branch that does not throw,
        // so the caller gets a process even when an error was already reported.
        TransactionProcess transactionProcess = new DefaultTransactionProcess();
        return new SdkCurrentExecuteProcess(transactionProcess);
    }

    @Override
    public SdkCurrentExecuteProcess executeTransaction(TransactionParameters transactionParameters, AccountParameters accountParameters, GeneralProcessTransactionListener generalProcessTransactionListener) {
        // Account and transaction parameters are required, together with the amount and currency
        // inside the latter, even though the successful result below uses none of them.
        if(accountParameters == null || transactionParameters == null || transactionParameters.getAmount() == null || transactionParameters.getCurrency() == null) {
            throw new MposRuntimeException(ErrorType.PARAMETER_MISSING);
        }

        valueHolder.setExecuteTransactionParameters(transactionParameters);
        valueHolder.setExecuteAccountParameters(accountParameters);

        // This variant has no signature branch, so askForSignature has no effect here.
        if(errorMode) {
            generalProcessTransactionListener.onCompleted(null, new ErrorTransactionProcessDetails());
        } else {
            DefaultTransaction transaction = new DefaultTransaction(BigDecimal.TEN, Currency.EUR, TransactionType.CHARGE);
            transaction.setStatus(TransactionStatus.APPROVED);
            isExecuting = true;
            executor.submit(new ExecuteTransactionExecutor(transaction, generalProcessTransactionListener));
        }

        TransactionProcess transactionProcess = new DefaultTransactionProcess();
        return new SdkCurrentExecuteProcess(transactionProcess);
    }

    @Override
    public SdkCurrentExecuteProcess executeTransaction(TransactionMode transactionMode, TransactionParameters transactionParameters, AccessoryParameters accessoryParameters, TransactionProcessParameters transactionProcessParameters, ExecuteTransactionListener executeTransactionListener) throws MposRuntimeException{
        // Only the transaction parameters, with their amount and currency, are required. Mode,
        // accessory and process parameters may be null and are recorded as given.
        if(transactionParameters == null || transactionParameters.getAmount() == null || transactionParameters.getCurrency() == null) {
            throw new MposRuntimeException(ErrorType.PARAMETER_MISSING);
        }

        // set values to valueHolder
        valueHolder.setExecuteAccessoryParameters(accessoryParameters);
        valueHolder.setExecuteTransactionParameters(transactionParameters);
        valueHolder.setExecuteTransactionProcessParameters(transactionProcessParameters);
        valueHolder.setTransactionMode(transactionMode);

        if(errorMode) {
            executeTransactionListener.onCompleted(null, new ErrorTransactionProcessDetails());
        }
        else if(askForSignature) {
            executeTransactionListener.onCustomerSignatureRequired();
        } else {
            // Only this variant copies amount, currency and type from the request. For example, a
            // request for 25.00 in OFFLINE mode yields a 25.00 transaction with status ACCEPTED,
            // and the worker then reports it as ACCEPTED.
            DefaultTransaction transaction = new DefaultTransaction(transactionParameters.getAmount(), transactionParameters.getCurrency(), transactionParameters.getType());
            transaction.setMode(transactionMode);
            // Calling equals on the constant lets a null mode fall into the APPROVED branch
            // instead of throwing.
            if(TransactionMode.OFFLINE.equals(transactionMode)) {
                transaction.setStatus(TransactionStatus.ACCEPTED);
            } else {
                transaction.setStatus(TransactionStatus.APPROVED);
            }
            isExecuting = true;
            executor.submit(new ExecuteTransactionExecutor(transaction, executeTransactionListener));
        }

        TransactionProcess transactionProcess = new DefaultTransactionProcess();
        return new SdkCurrentExecuteProcess(transactionProcess);
    }

    @Override
    public void amendTransaction(TransactionMode transactionMode, TransactionParameters transactionParameters, GeneralProcessTransactionListener generalProcessTransactionListener) throws MposRuntimeException {
        // An amendment must reference an existing transaction identifier. Amount, currency and
        // type are copied below without checks, so they may be null in the result.
        if(transactionParameters == null || transactionParameters.getReferencedTransactionIdentifier() == null) {
            throw new MposRuntimeException(ErrorType.PARAMETER_MISSING);
        }

        // set values to valueHolder
        valueHolder.setAmendTransactionParameters(transactionParameters);
        valueHolder.setTransactionMode(transactionMode);

        if(errorMode) {
            generalProcessTransactionListener.onCompleted(null, new ErrorTransactionProcessDetails());
        } else {
            // The amended transaction gets no mode, so the worker reports it as APPROVED.
            DefaultTransaction transaction = new DefaultTransaction(transactionParameters.getAmount(), transactionParameters.getCurrency(), transactionParameters.getType());
            transaction.setStatus(TransactionStatus.APPROVED);
            executor.submit(new ExecuteTransactionExecutor(transaction, generalProcessTransactionListener));
        }
    }

    @Override
    public SdkAccessoryModuleProvider getSdkAccessoryModuleProvider() {
        return sdkAccessoryModuleProvider;
    }

    @Override

    public void hardReset() {
        // Restores the success outcome and drops all recorded arguments, the login values
        // included, so isInitialized returns false afterwards. Queued worker tasks and isExecuting
        // are not touched.
        errorMode = false;
        askForSignature = false;
        isAskingForSignature = false;

        valueHolder = new MockSdkProviderValueHolder();
    }

    public void setErrorMode(boolean errorMode) {
        this.errorMode = errorMode;
    }

    public void askForSignature(boolean askForSignature) {
        this.askForSignature = askForSignature;
    }

    /**
     * Puts the provider straight into the signature state and marks it as executing, without
     * queuing any worker task.
     */
    public void setIsAskingForSignature() {
        this.isAskingForSignature = true;
        this.isExecuting = true;
    }

    public MockSdkProviderValueHolder getValueHolder() {
        return valueHolder;
    }

    /**
     * Failure details handed to execute and amend listeners. State and state details are null,
     * information is an empty array, and getError builds a new SERVER_ERROR on each call.
     */
    class ErrorTransactionProcessDetails implements TransactionProcessDetails {

        @Override
        public TransactionProcessDetailsState getState() {
            return null;
        }

        @Override
        public TransactionProcessDetailsStateDetails getStateDetails() {
            return null;
        }

        @Override
        public String[] getInformation() {
            return new String[0];
        }

        @Override
        public MposError getError() {
            return new DefaultMposError(ErrorType.SERVER_ERROR);
        }
    }

    /**
     * Worker task that delivers a success after EXECUTE_DURATION. Because both listener types are
     * passed in here, an ExecuteTransactionListener is usable as a
     * GeneralProcessTransactionListener.
     */
    private class ExecuteTransactionExecutor implements Runnable {
        private Transaction transaction;
        private GeneralProcessTransactionListener listener;

        public ExecuteTransactionExecutor(Transaction transaction, GeneralProcessTransactionListener listener) {
            this.transaction = transaction;
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                TimeUnit.MILLISECONDS.sleep(MockSdkProvider.EXECUTE_DURATION);
                // The details read the transaction's mode on every call. OFFLINE maps the state,
                // the state details and the second information entry to Accepted, and any other
                // mode, null included, maps them to Approved.
                TransactionProcessDetails processDetails = new TransactionProcessDetails() {

                    @Override
                    public TransactionProcessDetailsState getState() {
                        if(TransactionMode.OFFLINE.equals(transaction.getMode())) {
                            return TransactionProcessDetailsState.ACCEPTED;
                        }
                        return TransactionProcessDetailsState.APPROVED;
                    }

                    @Override
                    public TransactionProcessDetailsStateDetails getStateDetails() {
                        if(TransactionMode.OFFLINE.equals(transaction.getMode())) {
                            return TransactionProcessDetailsStateDetails.ACCEPTED;
                        }
                        return TransactionProcessDetailsStateDetails.APPROVED;
                    }

                    @Override
                    public String[] getInformation() {
                        if(TransactionMode.OFFLINE.equals(transaction.getMode())) {
                            return new String[]{"", "Accepted"};
                        }
                        return new String[]{"", "Approved"};
                    }

                    @Override
                    public MposError getError() {
                        return null;
                    }
                };
                // The flag is cleared before the listener is notified, not after.
                isExecuting = false;
                listener.onCompleted(transaction, processDetails);
            } catch (InterruptedException e) {
                isExecuting = false;
            }
        }
    }


    /**
     * Configuration sync answers synchronously: success gives a status that reports the offline
     * module as ENABLED, and errorMode gives a null status with a SERVER_ERROR.
     */
    @Override
    public void synchronizeConfiguration(SynchronizeConfigurationProcessListener synchronizeConfigurationProcessListener) {
        if(errorMode) {
            synchronizeConfigurationProcessListener.onCompleted(null, new DefaultMposError(ErrorType.SERVER_ERROR));
        } else {
            synchronizeConfigurationProcessListener.onCompleted(()->OfflineModuleStatus.ENABLED, null);
        }
    }

    /**
     * Success details shared by every batch submission: an empty list of all transactions, null
     * for the successful, failed and pending-review lists, and no error.
     */
    private SubmitTransactionsBatchProcessDetails submitTransactionsBatchProcessDetails = new SubmitTransactionsBatchProcessDetails() {
        @Override
        public List<SubmittedTransaction> getAllTransactions() {
            return Arrays.asList();
        }

        @Override
        public List<SubmittedTransaction> getSuccessfulTransactions() {
            return null;
        }

        @Override
        public List<SubmittedTransaction> getFailedTransactions() {
            return null;
        }

        @Override
        public List<SubmittedTransaction> getTransactionsPendingManualReview() {
            return null;
        }

        @Override
        public MposError getError() {
            return null;
        }
    };

    /**
     * Same shape as the success details, except that getError builds a new SERVER_ERROR on each
     * call.
     */
    private SubmitTransactionsBatchProcessDetails errorSubmitTransactionsBatchProcessDetails = new SubmitTransactionsBatchProcessDetails() {
        @Override
        public List<SubmittedTransaction> getAllTransactions() {
            return Arrays.asList();
        }

        @Override
        public List<SubmittedTransaction> getSuccessfulTransactions() {
            return null;
        }

        @Override
        public List<SubmittedTransaction> getFailedTransactions() {
            return null;
        }

        @Override
        public List<SubmittedTransaction> getTransactionsPendingManualReview() {
            return null;
        }

        @Override
        public MposError getError() {
            return new DefaultMposError(ErrorType.SERVER_ERROR);
        }
    };

    @Override
    public void submitTransactionsBatch(SubmitTransactionsBatchProcessListener submitTransactionsBatchProcessListener) {
        // Every call passes one of the two shared detail instances, chosen only by errorMode, and
        // answers synchronously.
        if(errorMode) {
            submitTransactionsBatchProcessListener.onCompleted(errorSubmitTransactionsBatchProcessDetails);
        } else {
            submitTransactionsBatchProcessListener.onCompleted(submitTransactionsBatchProcessDetails);
        }
    }

    /**
     * Process handle returned by each execute variant. The continuation and listener methods
     * ignore their input, the getters return null, and abort is reported as neither possible nor
     * accepted.
     */
    private class DefaultTransactionProcess implements TransactionProcess {

        @Override
        public void continueWithCustomerSignatureOnReceipt() {

        }

        @Override
        public void continueWithCustomerSignature(byte[] bytes, boolean b) {

        }

        @Override
        public void continueWithCustomerSignature(Bitmap bitmap, boolean b) {

        }

        @Override
        public void continueWithCustomerIdentityVerified(boolean b) {

        }

        @Override
        public void continueWithSelectedApplication(ApplicationInformation applicationInformation) {

        }

        @Override
        public void continueCreditDebitSelectionWithCredit() {

        }

        @Override
        public void continueCreditDebitSelectionWithDebit() {

        }

        @Override
        public Transaction getTransaction() {
            return null;
        }

        @Override
        public Accessory getAccessory() {
            return null;
        }

        @Override
        public TransactionProcessDetails getDetails() {
            return null;
        }

        @Override
        public boolean canBeAborted() {
            return false;
        }

        @Override
        public boolean requestAbort() {
            return false;
        }

        @Override
        public void removeTransactionProcessListener() {

        }

        @Override
        public void setTransactionProcessListener(TransactionProcessListener transactionProcessListener) {

        }
    }
}
