/*
 * Base for workflow steps bound to one DefaultTransaction, a PaymentWorkflowContext that supplies
 * the service, configuration and locale, and an optional result listener. Subclasses run
 * asynchronous stages and finish through onSuccess, onFailure or onCancel, or report outcomes
 * through the notify methods. Each of these does nothing once the inherited state is ABORT, and
 * skips the listener when it is null. The profiler is the shared Profiler instance taken at
 * construction.
 */
package io.mpos.payment.workflow.request;

import io.mpos.core.TransactionService;
import io.mpos.errors.MposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.internal.abort.ProcessingOption;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;
import io.mpos.transactions.callbacks.TransactionResultAdapter;
import io.mpos.payment.workflow.magstripe.PaymentWorkflowContext;

import java.util.Locale;

public abstract class AbstractWorkflowStep extends WorkflowFragment {

    protected DefaultTransaction transaction;
    protected TransactionResultAdapter listener;

    private final PaymentWorkflowContext context;
    private final Profiler profiler;

    /**
     * The listener may be null; every method that reports to it checks for that first.
     */
    public AbstractWorkflowStep(DefaultTransaction transaction, PaymentWorkflowContext context, TransactionResultAdapter listener) {
        this.profiler = Profiler.getInstance();

        this.transaction = transaction;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onActionResponse(TransactionAction action, TransactionActionResponse response) {
        // Default implementation does nothing...
    }

    /**
     * The ABORT check comes first, so callbacks that arrive after an abort cannot report a result.
     */
    protected void onSuccess() {
        if (this.state == WorkflowStepState.ABORT) {
            return;
        }

        if (this.listener != null) {
            this.listener.success();
        }
    }

    protected void onFailure(MposError error) {
        if (this.state == WorkflowStepState.ABORT) {
            return;
        }

        if (this.listener != null) {
            this.listener.failure(error);
        }
    }

    protected void onCancel() {
        if (this.state == WorkflowStepState.ABORT) {
            return;
        }

        if (this.listener != null) {
            this.listener.cancel();
        }
    }

    /**
     * While a card is still present, the idle screen timer fires after the
     * card is removed; otherwise the timer is started right away.
     */
    public void showIdleScreen() {
        // Skipped entirely for an aborted step, so no idle screen timer is set.
        if (this.state == WorkflowStepState.ABORT) {
            return;
        }

        if (this.transaction.getAccessory().isCardPresent()) {
            Log.t("AbstractPaymentWorkflowFragment", "setting idle screen timer to " +
                    "fire after removal");
            this.transaction.getAccessory().showIdleScreenTimerAfterCardRemoval(true);

        } else {
            Log.t("AbstractPaymentWorkflowFragment", "setting idle screen timer to " +
                    "fire now!");
            this.transaction.getAccessory().showIdleScreenTimerAfterCardRemoval(false);
            this.transaction.getAccessory().getDisplayModule().displayIdleScreenAfterTimeout();

        }
    }

    public void notifyApproved() {
        if (this.state == WorkflowStepState.ABORT) {
            return;
        }

        if (this.listener != null) {
            this.listener.approved();
        }
    }

    public void notifyDeclined() {
        if (this.state == WorkflowStepState.ABORT) {
            return;
        }

        if (this.listener != null) {
            this.listener.decline();
        }
    }

    public void notifyPending() {
        if (this.state == WorkflowStepState.ABORT) {
            return;
        }

        if (this.listener != null) {
            this.listener.pending();
        }
    }

    public void notifyReplaced(DefaultTransaction original, DefaultTransaction replaced) {
        if (this.state == WorkflowStepState.ABORT) {
            return;
        }

        if (this.listener != null) {
            this.listener.replaced(original, replaced);
        }
    }


    protected Profiler getProfiler() {
        return this.profiler;
    }

    /**
     * True only when QUICK_CHIP is among the configured accessory behaviors; the configuration is
     * read again on each call.
     */
    protected boolean isQuickChipEnabled() {
        return getConfiguration().getProcessingOptionsContainer().getAccessoryBehaviors().contains(ProcessingOption.AccessoryBehavior.QUICK_CHIP);
    }

    protected PaymentWorkflowContext getContext() {
        return this.context;
    }

    /**
     * The service, configuration and locale are fetched from the context on every call rather than
     * stored in the step.
     */
    protected TransactionService getTransactionProcessor() {
        return context.getTransactionProcessor();
    }

    protected Configuration getConfiguration() {
        return this.context.getConfiguration();
    }

    protected Locale getLocale() {
        return this.context.getLocale();
    }

}
