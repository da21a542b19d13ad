/*
 * Registers a new transaction with the provider and reports it through a StepCallback. execute
 * checks for an early abort, registers a TransactionRegisterListener and calls
 * registerTransaction. The listener's success or failure callback tears down, which removes the
 * listener, and then delivers a RegisterResult. An abort request only sets a flag, which is
 * checked before registering and again when registration succeeds.
 */
package io.mpos.steps.accessoryupdate;

import io.mpos.messages.ProcessContext;
import io.mpos.errors.MposError;
import io.mpos.provider.listener.TransactionRegisterListener;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.parameters.DefaultTransactionParameters;
import io.mpos.transactions.parameters.TransactionParameters;

public class RegisterTransactionStep extends BaseProcessStep implements Abortable {

    private final TransactionType transactionType;
    private final DefaultProvider provider;
    private final DefaultTransactionParameters transactionParameters;
    private StepCallback<RegisterResult> listener;

    public RegisterTransactionStep(ProcessContext context, TransactionType transactionType, DefaultProvider provider, TransactionParameters transactionParameters) {
        super("RegisterOrLookupStep", context);
        this.transactionType = transactionType;
        this.provider = provider;
        // The cast throws a ClassCastException if the parameters are not
        // DefaultTransactionParameters, so construction rejects any other implementation.
        this.transactionParameters = (DefaultTransactionParameters) transactionParameters;
    }

    public void execute(StepCallback<RegisterResult> listener) {
        super.start();

        // An abort flagged before execute ends the step as ABORTED without contacting the
        // provider. The result goes to the passed callback, because the field is not yet set.
        if(abortRequested) {
            teardown();
            listener.onResult(new RegisterResult(ResultStatus.ABORTED));
            return;
        }

        this.listener = listener;

        // The listener is added before registerTransaction so that a callback raised during that
        // call is not missed.
        this.provider.addTransactionRegisterListener(transactionRegisterListener);
        registerTransaction();
    }

    private void registerTransaction() {
        log.info("registerTransaction");

        context.getStateNotifier().postDetailsWithType(TransactionProcessDetailsStateDetails.INITIALIZING_TRANSACTION_REGISTERING, this.transactionType);
        this.provider.registerTransaction(transactionParameters);
    }

    /**
     * Initialized with the instance, so it is already set when execute registers it, even though
     * it is declared after the methods that use it.
     */
    private TransactionRegisterListener transactionRegisterListener = new TransactionRegisterListener() {
        @Override
        public void onTransactionRegisterSuccess(Transaction transaction) {
            onRegisterSuccess((DefaultTransaction) transaction);
        }

        @Override
        public void onTransactionRegisterFailure(MposError error) {
            onRegisterFailure(error);
        }
    };

    private void onRegisterSuccess(DefaultTransaction transaction) {
        log.info("transactionRegisterSuccess");
        // A registration that succeeds after an abort request is reported as ABORTED but still
        // hands over the registered transaction.
        if(abortRequested) {
            teardown();
            listener.onResult(new RegisterResult(ResultStatus.ABORTED, transaction));
            return;
        }

        // hand the registered transaction to the state notifier right away
        context.getStateNotifier().setTransaction(transaction);
        teardown();
        listener.onResult(new RegisterResult(ResultStatus.SUCCESS, transaction));
    }

    private void onRegisterFailure(MposError error) {
        log.infoWithError("transactionRegisterFailure", error);
        // The failure is posted to the notifier with the transaction type before the result goes
        // out, and the result has no transaction.
        context.getStateNotifier().postError(error, false, this.transactionType);
        teardown();
        listener.onResult(new RegisterResult(ResultStatus.FAILED, error));
    }

    @Override
    public boolean requestAbort() {
        // Does not cancel a registration already in flight; the flag only takes effect at the two
        // abort checks. Always returns true.
        this.abortRequested = true;
        return true;
    }

    @Override
    public boolean canBeAborted() {
        return true;
    }

    @Override
    protected void teardown() {
        super.teardown();
        this.provider.removeTransactionRegisterListener(this.transactionRegisterListener);
    }

    @Override
    public String toString() {
        return "RegisterTransactionStep{" +
                "transactionType=" + transactionType +
                ", provider=" + provider +
                ", transactionParameters=" + transactionParameters +
                ", listener=" + listener +
                ", transactionRegisterListener=" + transactionRegisterListener +
                '}';
    }

    /**
     * getTransaction is null for the ABORTED-before-start and FAILED results.
     */
    public static class RegisterResult extends StepResult {

        private DefaultTransaction transaction;

        public RegisterResult(ResultStatus status) {
            this.status = status;
        }

        public RegisterResult(ResultStatus status, MposError error) {
            this.status = status;
            this.error = error;
        }

        public RegisterResult(ResultStatus status, DefaultTransaction transaction) {
            this.status = status;
            this.transaction = transaction;
        }

        public DefaultTransaction getTransaction() {
            return transaction;
        }
    }
}
