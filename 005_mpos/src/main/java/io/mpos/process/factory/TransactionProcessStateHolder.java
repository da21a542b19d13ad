/*
 * Keeps the current status of one transaction process and pushes changes to a listener through the
 * event dispatcher. Each update replaces the whole ProcessDetails object: state, state details,
 * information lines and an optional error. updateState changes the status silently. The other
 * update methods build localized text through the mapper and localization helpers, then post
 * onStatusChanged, and notifyCompleted posts onCompleted. The transaction and listener can be set
 * after construction and are read when each posted runnable runs. The mutators are synchronized,
 * while getDetails, hasError and the setters are not.
 */
package io.mpos.process.factory;

import io.mpos.core.localization.LocalizationMessages;
import io.mpos.process.ProcessDetails;
import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.TransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionType;

import java.util.Arrays;

public class TransactionProcessStateHolder {
    private String identifier;
    private BasicTransactionProcessListener listener;
    private TransactionProcess transactionProcess;
    private Transaction transaction;
    private ProcessDetails details;
    private EventDispatcher eventDispatcher;

    public TransactionProcessStateHolder(String identifier, TransactionProcess transactionProcess, EventDispatcher eventDispatcher, BasicTransactionProcessListener listener) {
        this.identifier = identifier;
        this.transactionProcess = transactionProcess;
        this.listener = listener;
        this.eventDispatcher = eventDispatcher;
        // The process starts as CREATED and INITIALIZED with two null information lines;
        // updateInformation also uses two-element arrays.
        this.details = new ProcessDetails(TransactionProcessDetailsState.CREATED, TransactionProcessDetailsStateDetails.INITIALIZED, new String[2]);
    }

    public TransactionProcessDetails getDetails() {
        return this.details;
    }

    public boolean hasError(){
        // Only failWithError stores an error. updateInformation carries the existing error
        // forward, so it keeps this result true.
        return details.getError() != null;
    }

    public void setTransaction(Transaction transaction) {
        // The posted runnables read this field when they run, not when they are queued, so a
        // transaction set after a post but before dispatch still reaches the callback.
        this.transaction = transaction;
    }

    public void setListener(TransactionProcessListener listener) {
        // The listener is also read at dispatch time. The constructor accepts the basic listener
        // type, but this setter takes only TransactionProcessListener.
        this.listener = listener;
    }

    public synchronized void updateState(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails) {
        String[] information = this.details.getInformation();
        // The information array is copied so the new details do not share an array with earlier
        // details that may already have been handed to a listener. Nothing is posted.
        information = Arrays.copyOf(information, information.length);
        this.details = new ProcessDetails(state, stateDetails, information);
    }

    public void updateStateFromDetails(TransactionProcessDetailsStateDetails stateDetails, TransactionType transactionType) {
        // The state is derived from the state details by the mapper, so callers supply only the
        // details.
        this.updateStateWithLocalizedPrompt(TransactionProcessDetailsMapper.stateForStateDetails(stateDetails), stateDetails, transactionType);
    }

    public void updateStateWithLocalizedPrompt(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails, TransactionType transactionType) {
        LocalizationPrompt localizedPrompt = TransactionProcessDetailsMapper.promptForStateDetails(stateDetails);

        // If the mapper has no prompt for these details (null or NONE), the call does nothing at
        // all: the state is not updated and nothing is posted.
        if (localizedPrompt != null && localizedPrompt != LocalizationPrompt.NONE) {
            this.setStateAndPost(state, stateDetails, LocalizationMessages.format(LocalizationMessages.localize(new LocalizationPromptParameters.Builder(localizedPrompt).subPromptFromTransactionTypeAndWorkflowType(transactionType, null).build())));
        }
    }

    public void updateStateWithInformation(TransactionProcessDetailsStateDetails stateDetails, String[] information) {
        // The caller's array is stored as given, without a copy, unlike updateState.
        this.setStateAndPost(TransactionProcessDetailsMapper.stateForStateDetails(stateDetails), stateDetails, information);
    }

    public synchronized void setStateAndPost(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails, String[] information) {
        this.details = new ProcessDetails(state, stateDetails, information);
        this.postStateChange();
    }

    /**
     * inconclusive selects the INCONCLUSIVE state and state-details pair, and otherwise FAILED is
     * used. The error type's key is localized into centered lines, which become arguments to the
     * prompt for that state. The error is kept in the details, so hasError becomes true.
     */
    public synchronized void failWithError(MposError errorType, boolean inconclusive, TransactionType transactionType) {

        TransactionProcessDetailsStateDetails stateDetails;
        TransactionProcessDetailsState state;
        if (inconclusive) {
            stateDetails = TransactionProcessDetailsStateDetails.INCONCLUSIVE;
            state = TransactionProcessDetailsState.INCONCLUSIVE;
        } else {
            stateDetails = TransactionProcessDetailsStateDetails.FAILED;
            state = TransactionProcessDetailsState.FAILED;
        }
        LocalizationPrompt localizedPrompt = TransactionProcessDetailsMapper.promptForStateDetails(stateDetails);
        String[] errorArguments = LocalizationServer.getInstance().getCenteredLocalizationError(new LocalizationPromptParameters.Builder(errorType.getErrorType().getKey()).subPromptFromTransactionTypeAndWorkflowType(transactionType, null).build());
        String[] information = LocalizationMessages.format(LocalizationMessages.localize(new LocalizationPromptParameters.Builder(localizedPrompt).subPromptFromTransactionTypeAndWorkflowType(transactionType, null).arguments(errorArguments).build()));
        this.details = new ProcessDetails(state, stateDetails, information, errorType);
        this.postStateChange();
    }

    /**
     * Redraws the current state's prompt, using the localized message as its arguments, and keeps
     * the state, state details and error. A null message renders the prompt with null arguments.
     * If the state has no prompt, both information lines become null, wiping the earlier text. The
     * text is localized from the stored transaction, not from a passed TransactionType.
     */
    public synchronized void updateInformation(String localizedMessage) {
        String[] localizedArguments = null;
        if (localizedMessage != null) {
            localizedArguments = LocalizationMessages.localize(new LocalizationPromptParameters.Builder(localizedMessage).subPromptFromTransactionAndWorkflowType(this.transaction, null).build());
        }


        LocalizationPrompt prompt = TransactionProcessDetailsMapper.promptForStateDetails(this.details.getStateDetails());
        String[] localizedPrompt = new String[2];
        if (prompt != null && prompt != LocalizationPrompt.NONE) {
            localizedPrompt = LocalizationMessages.format(LocalizationMessages.localize(new LocalizationPromptParameters.Builder(prompt).subPromptFromTransactionAndWorkflowType(this.transaction, null).arguments(localizedArguments).build()));
        }

        this.details = new ProcessDetails(this.details.getState(), this.details.getStateDetails(), localizedPrompt, this.details.getError());
        this.postStateChange();
    }

    public synchronized void notifyCompleted() {
        final TransactionProcessStateHolder stateHolder = this;
        Log.d(this.identifier, "completing:" + stateHolder.getDetails().getState() + "::" + stateHolder.getDetails().getStateDetails() + " information=" + Arrays.toString(stateHolder.getDetails().getInformation()));
        // The runnable reads stateHolder.details when it runs, not a snapshot, so a state change
        // made before dispatch appears in onCompleted.
        this.eventDispatcher.fire(new Runnable() {
            @Override
            public void run() {
                stateHolder.listener.onCompleted(stateHolder.transactionProcess, stateHolder.transaction, stateHolder.details);
            }
        });
    }

    private void postStateChange() {
        final TransactionProcessStateHolder stateHolder = this;
        // This snapshot makes each onStatusChanged report the details of its own post, even if
        // details is replaced before the dispatcher runs the runnable.
        final ProcessDetails postedDetails = this.details;
        Log.i(this.identifier, "posting new state:" + stateHolder.getDetails().getState() + "::" + stateHolder.getDetails().getStateDetails() + " error=" + stateHolder.getDetails().getError() + " information=" + Arrays.toString(stateHolder.getDetails().getInformation()));
        this.eventDispatcher.fire(new Runnable() {
            @Override
            public void run() {
                stateHolder.listener.onStatusChanged(stateHolder.transactionProcess, stateHolder.transaction, postedDetails);
            }
        });
    }
}
