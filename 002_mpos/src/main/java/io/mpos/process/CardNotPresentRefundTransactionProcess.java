/*
 * Refunds a referenced transaction. It first looks that transaction up, then picks a refund path
 * depending on what the lookup returns. start() records the referenced identifier, opens a
 * profiler measurement and runs the lookup. On success, TransactionInspector decides between three
 * outcomes: not refundable ends with NOT_REFUNDABLE; refundable without a card sends a card-less
 * refund built from the looked-up amount and currency; otherwise the inherited card-present flow
 * takes over through ensureConnected(). Lookup and refund callbacks are matched against the
 * referenced identifier, and each outcome is recorded on stateHolder before complete() is called.
 */
package io.mpos.process;

import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.cache.ErrorClassifier;
import io.mpos.errors.MposError;
import io.mpos.provider.ProviderWithServerSubsystem;
import io.mpos.provider.listener.RefundTransactionListener;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.transactionprovider.DefaultAccessoryModule;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.shared.transactions.helper.TransactionInspector;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.parameters.TransactionParameters;

public class CardNotPresentRefundTransactionProcess extends CardPresentTransactionProcess implements RefundTransactionListener, TransactionLookupWithTransactionIdentifierListener {
    /**
     * Stays false until the lookup chooses the card path. It decides whether aborting is delegated
     * to the superclass.
     */
    private boolean cardPresentRequired;
    /**
     * Copied from the parameters in start(). Every lookup and refund callback compares against it
     * and ignores results for other identifiers.
     */
    private String referencedIdentifier;

    public CardNotPresentRefundTransactionProcess(ProviderWithServerSubsystem iProvider,
                                                  DefaultAccessoryModule accessoryModule,
                                                  ProcessTracker tracker,
                                                  TransactionParameters iTransactionParameter,
                                                  AccessoryParameters iAccessoryParameters,
                                                  TransactionProcessParameters processParameters,
                                                  TransactionProcessListener iListener) {
        super(iProvider, accessoryModule, tracker, iTransactionParameter, iAccessoryParameters, processParameters, iListener, null);
    }

    @Override
    public void start() {
        referencedIdentifier = transactionParameters.getReferencedTransactionIdentifier();
        profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
        profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROVIDER_TRANSACTION_PROCESS,
                "starting transaction using process CardNotPresentRefundTransactionProcess");
        // Reset on each start, so aborting stays disabled until the lookup result is known.
        cardPresentRequired = false;
        runSteps();
    }

    protected void runSteps() {
        // The lookup is the only step started here. Every later step is chosen in the lookup
        // callbacks.
        registerOrLookupTransaction();
    }

    @Override
    public boolean canBeAborted() {
        // During the lookup and a card-less refund the process cannot be aborted. Once the card
        // path is taken, the inherited rules apply.
        if(cardPresentRequired) {
            return super.canBeAborted();
        }
        return false;
    }

    @Override
    protected void registerListeners() {
        // Inherited listeners are kept, and this object is added for lookup and refund results.
        // unregisterListeners removes the same pair.
        super.registerListeners();
        provider.addTransactionLookupWithTransactionIdentifierListener(this);
        provider.addTransactionRefundListener(this);
    }

    @Override
    protected void unregisterListeners() {
        super.unregisterListeners();
        provider.removeTransactionLookupWithTransactionIdentifierListener(this);
        provider.removeTransactionRefundListener(this);
    }

    private void registerOrLookupTransaction() {
        Log.d(CardNotPresentRefundTransactionProcess.class.getSimpleName(), "starting look up transaction for refund");
        this.stateHolder.updateStateDetails(TransactionProcessDetailsStateDetails.INITIALIZING_TRANSACTION_QUERYING);
        // The result arrives asynchronously on one of the two lookup callbacks below.
        provider.lookupTransactionWithTransactionIdentifier(referencedIdentifier);
    }

    @Override
    public void onTransactionLookupWithTransactionIdentifierSuccess(String requestedIdentifier, Transaction retrievedTransaction) {
        if (requestedIdentifier.equals(referencedIdentifier)) {
            handleLookupResult(retrievedTransaction);
        }
    }

    @Override
    public void onTransactionLookupWithTransactionIdentifierFailure(String requestedIdentifier, MposError mposError) {
        if (requestedIdentifier.equals(referencedIdentifier)) {
           // A failed lookup is always reported as non-recoverable. Refund failures, by contrast,
           // use ErrorClassifier.
           stateHolder.setError(mposError, false);
           complete();
        }
    }

    @Override
    public void onRefundTransactionApproved(Transaction refundTransaction) {
        // Approved refunds are matched through the refund transaction's referenced identifier, not
        // through parameters.
        if(refundTransaction.getReferencedTransactionIdentifier().equals(referencedIdentifier)) {
            transaction = refundTransaction;
            stateHolder.setTransaction(refundTransaction);
            stateHolder.updateStateWithPrompt(
                    TransactionProcessDetailsState.APPROVED,
                    TransactionProcessDetailsStateDetails.APPROVED
            );
            complete();
        }
    }

    @Override
    public void onRefundTransactionDeclined(Transaction transaction) {
        if(transaction.getReferencedTransactionIdentifier().equals(referencedIdentifier)) {
            this.transaction = transaction;
            stateHolder.setTransaction(transaction);
            // A decline records the transaction and sets DECLINED through updateStateDetails,
            // without the explicit prompt update used for approval.
            stateHolder.updateStateDetails(TransactionProcessDetailsStateDetails.DECLINED);
            complete();
        }
    }

    @Override
    public void onRefundTransactionFailure(TransactionParameters rejectedTransactionParameters, MposError mposError, Transaction tempTransaction) {
        // Failures carry parameters instead of a transaction, so the match uses the rejected
        // parameters' referenced identifier. The temporary transaction is still recorded.
        if(referencedIdentifier.equals(rejectedTransactionParameters.getReferencedTransactionIdentifier())) {
            this.transaction = tempTransaction;
            stateHolder.setTransaction(tempTransaction);
            boolean isRecoverable = ErrorClassifier.isRecoverableServerError(mposError);
            stateHolder.setError(mposError, isRecoverable);
            complete();
        }
    }

    private void handleLookupResult(Transaction retrievedTransaction) {
        TransactionInspector inspector = new TransactionInspector(retrievedTransaction);
        // The not-refundable check comes first, so the card-less and card paths are reached only
        // for refundable transactions.
        if(!inspector.isRefundable()) {
            Log.d(CardNotPresentRefundTransactionProcess.class.getSimpleName(), "transaction is not refundable");
            stateHolder.updateStateDetails(TransactionProcessDetailsStateDetails.NOT_REFUNDABLE);
            complete();
        } else if (inspector.isRefundableWithoutCard()) {
            Log.d(CardNotPresentRefundTransactionProcess.class.getSimpleName(), "transaction is refundable without card");
            this.stateHolder.updateStateDetails(TransactionProcessDetailsStateDetails.PROCESSING);
            // The refund amount and currency are taken from the looked-up transaction. Only the
            // subject and custom identifier come from the caller's parameters.
            TransactionParameters parameters = new TransactionParameters.Builder()
                    .refund(referencedIdentifier)
                    .amountAndCurrency(
                            retrievedTransaction.getAmount(),
                            retrievedTransaction.getCurrency()
                    )
                    .subject(transactionParameters.getSubject())
                    .customIdentifier(transactionParameters.getCustomIdentifier())
                    .build();

            provider.refundTransactionWithoutCard(parameters);
        } else {  // requires card
            Log.d(CardNotPresentRefundTransactionProcess.class.getSimpleName(), "transaction is only refundable with card, continuing with card present payment process");
            // Set before ensureConnected() so canBeAborted() delegates to the card-present rules
            // from this point on.
            cardPresentRequired = true;
            super.ensureConnected();
        }
    }
}
