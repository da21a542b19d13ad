package io.mpos.workflow.magstripe;

import java.util.concurrent.Callable;

/**
 * Runs on a background thread; the null result is not used.
 */
final class DelayedSuccessTask implements Callable {
    private MagstripeChargeWorkflow workflow;

    DelayedSuccessTask(MagstripeChargeWorkflow workflow) {
        this.workflow = workflow;
    }

    @Override
    public Object call() throws InterruptedException {
        /* this essentially makes the transaction complete 2 seconds after being displayed by the reader */
        Thread.sleep(PaymentWorkflow.TRANSACTION_APPROVED_PROMPT_AWAIT_TIMEOUT);

        // returnSuccess is therefore called from the background thread.
        workflow.returnSuccess();

        return null;
    }
}
