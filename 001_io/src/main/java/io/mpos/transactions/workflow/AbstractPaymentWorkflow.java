/*
 * Base class for payment workflows that drive the accessory and the transaction processor
 * themselves instead of waiting for action responses, which is why onActionResponse is empty. It
 * holds the transaction, the listener and the PaymentWorkflow context; subclasses get the
 * processor, locale and configuration from that context. A single int state field acts as a
 * cancellation gate. Once reset() sets it to WorkflowFlags.NOT_SET, every notify method and
 * updateIdleScreen return without effect, and subclasses check the same field between asynchronous
 * steps.
 */
package io.mpos.transactions.workflow;

import io.mpos.errors.MposError;
import io.mpos.internal.abort.ProcessingOption;
import io.mpos.internal.processing.TransactionOperations;
import io.mpos.workflow.callbacks.TransactionCallbacks;
import io.mpos.workflow.magstripe.PaymentWorkflow;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

import java.util.Locale;

/**
 * Super class for workflow implementations which calls the TransactionProcessor and displays something on the accessory.
 * Mostly also does not wait for the action response set but directly manages the accessory
 */
public abstract class AbstractPaymentWorkflow extends TransactionWorkflow {

	/**
	 * The context supplies the transaction processor, locale and configuration, and is fixed at
	 * construction.
	 */
	private final PaymentWorkflow context;
	private final Profiler profiler;

	/**
	 * The transaction is not final and is read and merged by subclasses inside their callbacks.
	 */
	protected DefaultTransaction transaction;
	protected TransactionCallbacks listener;

	/**
	 * The gate compared against WorkflowFlags.NOT_SET; in this class only reset() writes it.
	 */
	protected int state;

	public AbstractPaymentWorkflow(final DefaultTransaction transaction,
			final PaymentWorkflow context,
			final TransactionCallbacks listener) {
		super();
		// The profiler is the shared instance, so measurements from all workflows go to the same
		// place.
		this.profiler = Profiler.getInstance();

		this.transaction = transaction;
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Action responses are ignored because these workflows never ask for one.
	 */
	@Override
	public void onActionResponse(TransactionAction action, TransactionActionResponse actionResponse) {
		// no-op
	}

	/**
	 * Like every notify method here, this is skipped after reset() and when no listener was given.
	 */
	protected void notifySuccess() {
		if (state == WorkflowFlags.NOT_SET)
			return;
		if (listener != null)
			listener.success();
	}

	protected void notifyFailure(final MposError error) {
		if (state == WorkflowFlags.NOT_SET)
			return;
		if (listener != null)
			listener.failure(error);
	}

	protected final void notifyCancel() {
		if (state == WorkflowFlags.NOT_SET)
			return;
		if (listener != null)
			listener.cancel();
	}

	@Override
	public final void reset() {
		this.state = WorkflowFlags.NOT_SET;
	}

	public final void updateIdleScreen() {
		if (state == WorkflowFlags.NOT_SET)
			return;
		// With a card still inserted, the idle-screen timer is deferred until the card is removed.
		// Otherwise the timer fires now and the display module shows the idle screen after its
		// timeout.
		if (transaction.getAccessory().isCardPresent()) {
            Log.t("AbstractPaymentWorkflowFragment", "setting idle screen timer to fire after removal");
            transaction.getAccessory().showIdleScreenTimerAfterCardRemoval(true);
        } else {
            Log.t("AbstractPaymentWorkflowFragment", "setting idle screen timer to fire now!");
            transaction.getAccessory().showIdleScreenTimerAfterCardRemoval(false);
            transaction.getAccessory().getDisplayModule().displayIdleScreenAfterTimeout();
        }
    }

    public void notifyApproved() {
        if (state == WorkflowFlags.NOT_SET)
            return;
        if (listener != null)
            listener.approved();
    }

    public void notifyDeclined() {
        if (state == WorkflowFlags.NOT_SET)
            return;
        if (listener != null)
            listener.decline();
    }

	public final void notifyPending() {
		if (state == WorkflowFlags.NOT_SET)
			return;
		if (listener != null)
			listener.pending();
	}

	public final void notifyReplaced(final DefaultTransaction originalTx, final DefaultTransaction replacedTx) {
		if (state == WorkflowFlags.NOT_SET)
			return;
		if (listener != null)
			listener.replaced(originalTx, replacedTx);
	}

	protected final Profiler getProfiler() {
		return this.profiler;
	}

	// helper methods for subclasses
	protected final boolean hasQuickChip() {
		// Returns true only when the configured accessory behaviors include QUICK_CHIP.
		return context.getConfiguration().getProcessingOptionsContainer().getAccessoryBehaviors().contains(ProcessingOption.AccessoryBehavior.QUICK_CHIP);
	}

	protected final PaymentWorkflow getContext() {
		return context;
	}

	/**
	 * Each call asks the context, so it returns whatever processor the context holds at that
	 * moment.
	 */
	protected final TransactionOperations getTransactionProcessor() {
		return context.getTransactionProcessor();
	}

	protected final Locale getLocale() {
		return context.getLocale();
	}
	// end helper methods

}
