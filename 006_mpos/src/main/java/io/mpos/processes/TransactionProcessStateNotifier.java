/*
 * Keeps the current ProcessDetails of one transaction process and reports each change to its
 * listener through the event dispatcher. Most post methods turn state details into a prompt via
 * StateMapper, localize it for the transaction type and workflow with LocalizationUtils, and wrap
 * the lines in a new ProcessDetails. They pass it to postStatus, which logs it, stores it as the
 * current details and fires onStatusChanged. postState instead replaces the details silently,
 * while notifyRegistered and notifyCompleted fire the final callbacks from the stored details. The
 * fired runnables read the listener and transaction fields when they run, so values set later
 * through the setters are the ones delivered.
 */
package io.mpos.processes;

import io.mpos.errors.MposError;
import io.mpos.utils.LocalizationUtils;
import io.mpos.platform.EventDispatcher;
import io.mpos.process.ProcessDetails;
import io.mpos.process.notify.StateMapper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.RegisteringTransactionProcessListener;
import io.mpos.transactionprovider.TransactionInformation;
import io.mpos.transactionprovider.TransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;

import java.util.Arrays;

public class TransactionProcessStateNotifier {

    private BasicTransactionProcessListener listener;
    private Transaction transaction;
    private TransactionProcess process;
    private EventDispatcher eventDispatcher;
    /**
     * Replaced as a whole on every change, never modified in place. Many methods build their new
     * details from the state, error or lines stored here.
     */
    private ProcessDetails details;
    private String tag;

    public TransactionProcessStateNotifier(String tag, TransactionProcess process, EventDispatcher eventDispatcher, BasicTransactionProcessListener listener) {
        this.tag = tag;
        this.process = process;
        this.listener = listener;
        this.eventDispatcher = eventDispatcher;
        // Starts as CREATED/INITIALIZED with a two-slot array of nulls, so copyInformation works
        // before any post and yields two nulls.
        this.details = new ProcessDetails(TransactionProcessDetailsState.CREATED, TransactionProcessDetailsStateDetails.INITIALIZED, new String[2]);
    }

    public TransactionProcessDetails getDetails() {
        return details;
    }

    /**
     * Becomes true once postErrorWithWorkflow stores details carrying an error. Later posts that
     * copy details.getError() keep it.
     */
    public boolean hasError() {
        return details.getError() != null;
    }

    /**
     * The transaction may stay null. Workflow lookups then go through getWorkflowOrNull, and
     * updateLocalizedInformation uses a null type.
     */
    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    /**
     * Narrower than the constructor's parameter type. Only a listener that also implements
     * RegisteringTransactionProcessListener receives onRegistered.
     */
    public void setListener(TransactionProcessListener listener) {
        this.listener = listener;
    }

    // updates the state without notifying the listener
    public synchronized void postState(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails) {
        // Keeps a copy of the current lines and the existing transaction information, so the
        // displayed text survives a state change nobody is told about.
        this.details = new ProcessDetails(state, stateDetails, copyInformation(), details.getTransactionInformation());
    }

    // overloads taking only the state details derive the state from them.

    public void postDetailsWithType(TransactionProcessDetailsStateDetails stateDetails, TransactionType type) {
        // Derives the state from the details via StateMapper, then follows the workflow-aware path
        // below.
        postStateWithType(StateMapper.transactionState(stateDetails), stateDetails, type);
    }

    public void postStateWithType(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails, TransactionType type) {
        TransactionWorkflowType workflow = DefaultTransaction.getWorkflowOrNull(transaction);
        postLocalizedState(state, stateDetails, type, workflow);
    }

    public void postLocalizedState(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails, TransactionType type, TransactionWorkflowType workflow) {
        // If the details map to no prompt, or to NONE, nothing is posted. The stored details stay
        // unchanged and the listener hears nothing.
        LocalizationPrompt prompt = StateMapper.transactionPrompt(stateDetails);
        if (prompt != null && prompt != LocalizationPrompt.NONE) {
            LocalizationPromptParameters parameters = new LocalizationPromptParameters.Builder(prompt).subPromptFromTransactionTypeAndWorkflowType(type, workflow).build();
            String[] localizedMessages = LocalizationUtils.getCenteredStrings(parameters);

            postStateWithInformation(state, stateDetails, LocalizationUtils.trimAll(localizedMessages));
        }
    }


    /**
     * Unlike postLocalizedState, the caller's message becomes a prompt argument, and no type or
     * workflow sub-prompt is chosen.
     */
    public void postStateWithMessage(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails, String message) {
        LocalizationPrompt prompt = StateMapper.transactionPrompt(stateDetails);
        if (prompt != null && prompt != LocalizationPrompt.NONE) {
            LocalizationPromptParameters parameters = new LocalizationPromptParameters.Builder(prompt).arguments(message).build();

            String[] localizedMessages = LocalizationUtils.getCenteredStrings(parameters);

            postStateWithInformation(state, stateDetails, LocalizationUtils.trimAll(localizedMessages));
        }
    }

    public void postDetailsWithInformation(TransactionProcessDetailsStateDetails stateDetails, String[] information) {
        postStateWithInformation(StateMapper.transactionState(stateDetails), stateDetails, information);
    }

    /**
     * Posts the given lines without localizing them; the array is stored as given.
     */
    public synchronized void postStateWithInformation(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails, String[] information) {
        ProcessDetails status = new ProcessDetails(state, stateDetails, information);
        postStatus(status);
    }

    public synchronized void postDetailsWithTransactionInformation(TransactionProcessDetailsStateDetails stateDetails,
                                                                   String[] information,
                                                                   TransactionInformation transactionInformation) {
        // A null array falls back to a copy of the current lines, so an update that only carries
        // transaction information keeps the displayed text.
        String[] info = information;
        if (information == null) {
            info = copyInformation();
        }

        ProcessDetails status = new ProcessDetails(StateMapper.transactionState(stateDetails), stateDetails, info, transactionInformation);
        postStatus(status);
    }

    public synchronized void postError(MposError error, boolean inconclusive, TransactionType type) {
        TransactionWorkflowType workflow = DefaultTransaction.getWorkflowOrNull(transaction);
        postErrorWithWorkflow(error, inconclusive, type, workflow);
    }

    public synchronized void postErrorWithWorkflow(MposError error, boolean inconclusive, TransactionType type, TransactionWorkflowType workflow) {
        // The inconclusive flag selects both state and details. True gives
        // INCONCLUSIVE/INCONCLUSIVE, and false gives FAILED/FAILED.
        TransactionProcessDetailsStateDetails stateDetail = inconclusive ? TransactionProcessDetailsStateDetails.INCONCLUSIVE : TransactionProcessDetailsStateDetails.FAILED;
        TransactionProcessDetailsState state = inconclusive ? TransactionProcessDetailsState.INCONCLUSIVE : TransactionProcessDetailsState.FAILED;

        LocalizationPrompt prompt = StateMapper.transactionPrompt(stateDetail);
        // Localization happens in two steps. The error type's key is localized first, then those
        // lines become arguments of the failed or inconclusive prompt.
        LocalizationPromptParameters errorParameters = new LocalizationPromptParameters.Builder(error.getErrorType().getKey()).subPromptFromTransactionTypeAndWorkflowType(type, workflow).build();
        String[] localizedError = LocalizationServer.getInstance().getCenteredLocalizationError(errorParameters);
        LocalizationPromptParameters parameters = new LocalizationPromptParameters.Builder(prompt).subPromptFromTransactionTypeAndWorkflowType(type, workflow).arguments(localizedError).build();

        String[] localizedMessages = LocalizationUtils.getCenteredStrings(parameters);

        // Storing the error here makes hasError return true until details without an error replace
        // these.
        ProcessDetails status = new ProcessDetails(state, stateDetail, LocalizationUtils.trimAll(localizedMessages), error);
        postStatus(status);
    }

    public synchronized void postMessage(TransactionType type, String message) {
        // Stays null when the message is null, so the prompt below is then built with null
        // arguments.
        String[] information = null;

        if (message != null) {
            TransactionWorkflowType workflow = DefaultTransaction.getWorkflowOrNull(transaction);
            information = LocalizationUtils.getCenteredStrings(new LocalizationPromptParameters.Builder(message).subPromptFromTransactionTypeAndWorkflowType(type, workflow).build());
        }

        // Re-posts the current state, details and error with new lines. When the current details
        // have no prompt, the lines become two nulls.
        LocalizationPrompt prompt = StateMapper.transactionPrompt(details.getProcessStateDetails());
        String[] trimmedMessages = new String[2];
        if (prompt != null && prompt != LocalizationPrompt.NONE) {
            TransactionWorkflowType workflow = DefaultTransaction.getWorkflowOrNull(transaction);
            LocalizationPromptParameters parameters = new LocalizationPromptParameters.Builder(prompt).subPromptFromTransactionTypeAndWorkflowType(type, workflow).arguments(information).build();
            String[] localizedMessages = LocalizationUtils.getCenteredStrings(parameters);
            trimmedMessages = LocalizationUtils.trimAll(localizedMessages);
        }

        ProcessDetails status = new ProcessDetails(details.getProcessState(), details.getProcessStateDetails(), trimmedMessages, details.getError());
        postStatus(status);
    }

    public synchronized void updateLocalizedInformation(String[] information) {
        LocalizationPrompt prompt = StateMapper.transactionPrompt(details.getProcessStateDetails());
        String[] trimmedMessages = new String[2];
        // A missing transaction yields a null type. The prompt is still built, with the given
        // lines as arguments.
        TransactionType type = transaction != null ? transaction.getType() : null;
        TransactionWorkflowType workflow = DefaultTransaction.getWorkflowOrNull(transaction);
        if (prompt != null && prompt != LocalizationPrompt.NONE) {
            LocalizationPromptParameters parameters = new LocalizationPromptParameters.Builder(prompt).subPromptFromTransactionTypeAndWorkflowType(type, workflow).arguments(information).build();

            String[] localizedMessages = LocalizationUtils.getCenteredStrings(parameters);
            trimmedMessages = LocalizationUtils.trimAll(localizedMessages);
        }

        ProcessDetails status = new ProcessDetails(details.getProcessState(), details.getProcessStateDetails(), trimmedMessages, details.getError());
        postStatus(status);
    }

    public synchronized void postInformation(String[] information) {
        // Keeps the current state, details and error, and replaces only the lines with the
        // caller's array, used as given.
        ProcessDetails status = new ProcessDetails(details.getProcessState(), details.getProcessStateDetails(), information, details.getError());
        postStatus(status);
    }

    private String[] copyInformation() {
        // A shallow copy of the same length: a new array holding the same strings, so later writes
        // to the stored array don't reach the copy.
        return Arrays.copyOf(details.getInformation(), details.getInformation().length);
    }

    public synchronized void notifyRegistered() {
        TransactionProcessDetailsState status = getDetails().getState();
        TransactionProcessDetailsStateDetails statusDetails = getDetails().getStateDetails();
        String[] information = getDetails().getInformation();

        Log.d(tag, "registered:" + status + "::" + statusDetails + " information=" +
                Arrays.toString(information));

        // Other listeners get only the log line; no callback is fired.
        if (listener instanceof RegisteringTransactionProcessListener) {
            eventDispatcher.fire(new Runnable() {
                @Override
                public void run() {
                    ((RegisteringTransactionProcessListener) listener).onRegistered(process, transaction);
                }
            });
        }
    }

    public synchronized void notifyCompleted() {
        TransactionProcessDetailsState status = getDetails().getState();
        TransactionProcessDetailsStateDetails statusDetails = getDetails().getStateDetails();
        String[] information = getDetails().getInformation();

        Log.d(tag, "completing:" + status + "::" + statusDetails + " information=" +
                Arrays.toString(information));

        eventDispatcher.fire(new Runnable() {
            @Override
            public void run() {
                // The details field is read when the runnable runs, so a post that lands between
                // firing and running is what onCompleted receives.
                listener.onCompleted(process, transaction, details);
            }
        });
    }

    private void postStatus(final ProcessDetails status) {
        TransactionProcessDetailsState state = status.getProcessState();
        TransactionProcessDetailsStateDetails stateDetails = status.getProcessStateDetails();
        String[] information = status.getInformation();
        MposError error = status.getError();

        Log.i(tag, "posting new state:" + state + "::" + stateDetails + " error=" + error + " information=" +
                Arrays.toString(information));

        // Stored before firing, so getDetails and later posts already see this status while the
        // callback is still waiting to be dispatched.
        details = status;
        eventDispatcher.fire(new Runnable() {
            @Override
            public void run() {
                listener.onStatusChanged(process, transaction, status);
            }
        });
    }
}
