/*
 * Holds the current TransactionProcessDetails of one transaction process and reports changes to
 * its listener. Posting replaces the details object instead of altering it, and
 * notifyStatusChanged then hands onStatusChanged to the event dispatcher; complete hands over
 * onCompleted the same way. Prompts come from CardProcessController, which maps a state detail to
 * a state and to a localization prompt. The prompt's key is split into display lines and
 * formatted. Every replacement of the details happens inside a method synchronized on the poster,
 * so concurrent posts replace it one at a time.
 */
package io.mpos.process.factory;

import io.mpos.errors.MposError;
import io.mpos.internal.abort.DisplayLineHelper;
import io.mpos.platform.EventDispatcher;
import io.mpos.process.DefaultTransactionProcessDetails;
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

public final class TransactionProcessStatusPoster {
    private String tag;
    private BasicTransactionProcessListener listener;

    private TransactionProcess process;
    /**
     * Null until setTransaction is called; passed as it stands to every listener callback.
     */
    private Transaction transaction;
    private DefaultTransactionProcessDetails processDetails;

    private EventDispatcher eventDispatcher;

    public TransactionProcessStatusPoster(String tag, TransactionProcess process, EventDispatcher eventDispatcher, BasicTransactionProcessListener listener) {
        this.tag = tag;
        this.process = process;
        this.listener = listener;
        this.eventDispatcher = eventDispatcher;

        // Starts as CREATED/INITIALIZED with a two-element array of null lines, so getInformation
        // has an array before the first post.
        this.processDetails = new DefaultTransactionProcessDetails(TransactionProcessDetailsState.CREATED, TransactionProcessDetailsStateDetails.INITIALIZED, new String[2]);
    }

    public final TransactionProcessDetails getProcessDetails() {
        return processDetails;
    }

    public final boolean hasError() {
        // True once the current details carry an error, which postError sets and postInformation
        // carries forward.
        return (this.processDetails.getError() != null);
    }

    public final void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    public final void setListener(TransactionProcessListener listener) {
        this.listener = listener;
    }

    public final synchronized void updateState(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails) {
        // The information array is copied so the new details do not share it with the old ones;
        // this call does not notify the listener.
        String[] information = Arrays.copyOf(this.processDetails.getInformation(), this.processDetails.getInformation().length);
        this.processDetails = new DefaultTransactionProcessDetails(state, stateDetails, information);
    }

    public final void postLocalizedStatus(TransactionProcessDetailsStateDetails stateDetail, boolean small) {
        // CardProcessController derives the state from the detail, and small is passed on as
        // isCandidateUncritical.
        postLocalizedState(CardProcessController.getTransactionState(stateDetail), stateDetail, small);
    }

    public final void postLocalizedState(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetail, boolean isCandidateUncritical) {
        LocalizationPrompt prompt = CardProcessController.getTransactionPrompt(stateDetail, isCandidateUncritical);
        // Without a prompt, or with NONE, nothing is posted and the listener is not notified.
        if (prompt != null && prompt != LocalizationPrompt.NONE) {
            postState(state, stateDetail, DisplayLineHelper.format(DisplayLineHelper.toLines(prompt.getKey())));
        }
    }

    public final void postStatusWithInfo(TransactionProcessDetailsStateDetails stateDetail, String[] information) {
        // Posts the caller's lines unchanged, without localization or formatting.
        postState(CardProcessController.getTransactionState(stateDetail), stateDetail, information);
    }

    private synchronized void postState(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetail, String[] information) {
        this.processDetails = new DefaultTransactionProcessDetails(state, stateDetail, information);
        notifyStatusChanged();
    }

    public final synchronized void postError(MposError error, boolean statusReportedByTerminal, boolean isInconclusive) {
        LocalizationServer localizationServer;
        String[] newInfo;
        // isInconclusive selects INCONCLUSIVE for both state and detail; otherwise both are
        // FAILED.
        TransactionProcessDetailsStateDetails errorStateDetail = isInconclusive ? TransactionProcessDetailsStateDetails.INCONCLUSIVE : TransactionProcessDetailsStateDetails.FAILED;
        TransactionProcessDetailsState errorState = isInconclusive ? TransactionProcessDetailsState.INCONCLUSIVE : TransactionProcessDetailsState.FAILED;

        LocalizationPrompt prompt = CardProcessController.getTransactionPrompt(errorStateDetail, statusReportedByTerminal);

        localizationServer = LocalizationServer.getInstance();
        // error must be non-null, since its type key selects the localized error text, centered
        // for the default system display size.
        String[] errorLines = localizationServer.getCenteredLocalizationError(AbstractProvider.sLocale, LocalizationServer.DEFAULT_SYSTEM_DISPLAY_SIZE, error.getErrorType().getKey());

        // The prompt's key is combined with the error lines, then formatted for the display.
        newInfo = DisplayLineHelper.combine(prompt.getKey(), errorLines);
        newInfo = DisplayLineHelper.format(newInfo);

        this.processDetails = new DefaultTransactionProcessDetails(
                errorState,
                errorStateDetail,
                newInfo,
                error);
        notifyStatusChanged();
    }

    public final synchronized void postInformation(final String information, boolean isCandidateUncritical) {
        String[] newInfo;

        if (information != null) {
            newInfo = DisplayLineHelper.toLines(information);
        } else {
            newInfo = null;
        }

        // Default when no prompt applies: the new details then hold two null lines, so the given
        // information is not shown.
        String[] postInfo = new String[2];

        // The prompt depends on the current state detail, so the information is shown under
        // whatever prompt that state already uses.
        LocalizationPrompt prompt =
                CardProcessController.getTransactionPrompt(this.processDetails.getTypedStateDetails(),
                        isCandidateUncritical);

        if (prompt != null && prompt != LocalizationPrompt.NONE) {
            postInfo = DisplayLineHelper.format(DisplayLineHelper.combine(prompt.getKey(), newInfo));
        }

        // State, detail and error are carried over; only the information lines change.
        this.processDetails = new DefaultTransactionProcessDetails(
                this.processDetails.getTypedState(),
                this.processDetails.getTypedStateDetails(),
                postInfo,
                this.processDetails.getError());

        notifyStatusChanged();
    }

    public final synchronized void complete() {
        String tag = this.tag;
        StringBuilder append = new StringBuilder().append("completing:").append(this.processDetails.getState()).append("::").append(this.processDetails.getStateDetails()).append(" information=");
        Log.d(tag, append.append(Arrays.toString(this.processDetails.getInformation())).toString());
        // The lambda reads processDetails and transaction when the dispatcher runs it, not when
        // complete is called.
        this.eventDispatcher.fire(() -> this.listener.onCompleted(this.process, this.transaction, this.processDetails));
    }

    private void notifyStatusChanged() {
        String tag = this.tag;
        StringBuilder append = new StringBuilder().append("posting new state:").append(this.processDetails.getState()).append("::").append(this.processDetails.getStateDetails()).append(" error=").append(this.processDetails.getError()).append(" information=");
        Log.d(tag, append.append(Arrays.toString(this.processDetails.getInformation())).toString());
        // Snapshot taken so the listener gets the details just posted, even if a later post
        // replaces the field before the dispatched task runs.
        final DefaultTransactionProcessDetails details = this.processDetails;
        this.eventDispatcher.fire(() -> this.listener.onStatusChanged(this.process, this.transaction, details));
    }
}
