/*
 * Tracks a transaction process's current details and reports changes to a listener through the
 * event dispatcher. Each change replaces the details object with a new
 * DefaultTransactionProcessDetails instead of changing it in place. Changes then post
 * onStatusChanged, except setState, which changes the details without posting, and complete posts
 * onCompleted. StateMapper supplies the overall state and localized prompt for each state detail,
 * and DisplayLineHelper turns prompt keys, messages and error text into display lines. The
 * listener runs inside runnables handed to the dispatcher.
 */
package io.mpos.process.notify;

import io.mpos.process.DefaultTransactionProcessDetails;
import io.mpos.internal.abort.DisplayLineHelper;
import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.TransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactions.Transaction;

import java.util.Arrays;

public class TransactionProcessController {

    private EventDispatcher dispatcher;
    private TransactionProcess process;
    private String logTag;
    private Transaction transaction;
    private DefaultTransactionProcessDetails details;
    private BasicTransactionProcessListener listener;

    public TransactionProcessController(final String logTag, TransactionProcess process, EventDispatcher dispatcher, BasicTransactionProcessListener listener) {
        this.logTag = logTag;
        this.process = process;
        this.listener = listener;
        this.dispatcher = dispatcher;
        // The process starts as CREATED and INITIALIZED with an information array of two null
        // entries.
        this.details = new DefaultTransactionProcessDetails(TransactionProcessDetailsState.CREATED, TransactionProcessDetailsStateDetails.INITIALIZED, new String[2]);
    }


    public TransactionProcessDetails getDetails() {
        return details;
    }

    public boolean hasError() {
        return details.getError() != null;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    public void setListener(TransactionProcessListener listener) {
        this.listener = listener;
    }

    public synchronized void setState(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails) {
        // The information array is copied so the new details do not share it with the old ones; no
        // listener is told of this change.
        String[] info = Arrays.copyOf(details.getInformation(), details.getInformation().length);
        this.details = new DefaultTransactionProcessDetails(state, stateDetails, info);
    }

    public void updateStateDetails(TransactionProcessDetailsStateDetails stateDetails) {
        TransactionProcessDetailsState state = StateMapper.transactionState(stateDetails);
        updateStateWithPrompt(state, stateDetails);
    }

    public void updateStateWithPrompt(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails) {
        LocalizationPrompt prompt = StateMapper.transactionPrompt(stateDetails);
        // A state detail with no prompt changes nothing and posts nothing, so the previous details
        // stay in place.
        if (prompt == null || prompt == LocalizationPrompt.NONE) {
            return;
        }
        setStateWithInfo(state, stateDetails, DisplayLineHelper.formatLines(DisplayLineHelper.toLines(prompt.getKey())));
    }

    public void setStateDetailsWithInfo(TransactionProcessDetailsStateDetails stateDetails, String[] information) {
        TransactionProcessDetailsState state = StateMapper.transactionState(stateDetails);
        setStateWithInfo(state, stateDetails, information);
    }

    public synchronized void setStateWithInfo(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails, String[] information) {
        this.details = new DefaultTransactionProcessDetails(state, stateDetails, information);
        postNewState();
    }

    public synchronized void setError(final MposError error, boolean inconclusive) {
        // inconclusive selects both the INCONCLUSIVE state and details together; otherwise both
        // are FAILED.
        TransactionProcessDetailsStateDetails stateDetails = inconclusive ? TransactionProcessDetailsStateDetails.INCONCLUSIVE : TransactionProcessDetailsStateDetails.FAILED;
        TransactionProcessDetailsState state = inconclusive ? TransactionProcessDetailsState.INCONCLUSIVE : TransactionProcessDetailsState.FAILED;
        final LocalizationPrompt prompt = StateMapper.transactionPrompt(stateDetails);
        String errorKey = error.getErrorType().getKey();
        int stringLength = 40;
        String[] errorInfo = LocalizationServer.getInstance().getCenteredLocalizationError(AbstractProvider.sLocale, stringLength, errorKey);
        String[] infos = DisplayLineHelper.formatLines(DisplayLineHelper.toLinesWithDetails(prompt.getKey(), errorInfo));
        // The error is kept in the details, which is what hasError tests.
        this.details = new DefaultTransactionProcessDetails(state, stateDetails, infos, error);
        postNewState();
    }

    public synchronized void setInformationMessage(String message) {
        String[] infos = null;
        if (message != null) {
            infos = DisplayLineHelper.toLines(message);
        }
        String[] newInfos;
        TransactionProcessDetailsStateDetails stateDetails = details.getStateDetails();
        final LocalizationPrompt prompt = StateMapper.transactionPrompt(stateDetails);
        // When the current state detail has no prompt, the message is not shown, and the
        // information resets to two null entries.
        if (prompt == null || prompt == LocalizationPrompt.NONE) {
            newInfos = new String[2];
        } else {
            newInfos = DisplayLineHelper.formatLines(DisplayLineHelper.toLinesWithDetails(prompt.getKey(), infos));
        }
        // The state, the state details and any error carry over; only the information lines
        // change.
        this.details = new DefaultTransactionProcessDetails(details.getState(), details.getStateDetails(), newInfos, details.getError());
        postNewState();
    }

    public synchronized void complete() {
        Log.d(logTag, "completing:" + getDetails().getState() + "::" + getDetails().getStateDetails() + " information=" + Arrays.toString(getDetails().getInformation()));
        // The runnable reads the details field when it runs, not when complete is called.
        dispatcher.fire(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(process, transaction, details);
            }
        });
    }

    private void postNewState() {
        Log.d(logTag, "posting new state:" + getDetails().getState() + "::" + getDetails().getStateDetails() + " error=" + getDetails().getError() + " information=" + Arrays.toString(getDetails().getInformation()));
        // The details are captured now, so the listener receives this exact state even if a later
        // change replaces the field before the dispatched runnable runs.
        final TransactionProcessDetails postedDetails = details;
        dispatcher.fire(new Runnable() {
            @Override
            public void run() {
                listener.onStatusChanged(process, transaction, postedDetails);
            }
        });
    }

}
