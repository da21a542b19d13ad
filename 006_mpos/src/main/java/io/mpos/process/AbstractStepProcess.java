/*
 * Base for a transaction process that runs one ProcessStep at a time. Subclasses attach the active
 * step, and abort queries and requests go to that step only when it implements Abortable;
 * otherwise they report false. A started flag, set in a synchronized start(), rejects a second
 * start until tearDownStep() clears both the step and the flag.
 */
package io.mpos.process;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.logging.TaggedLogger;
import io.mpos.steps.accessoryupdate.Abortable;
import io.mpos.steps.accessoryupdate.ProcessStep;
import io.mpos.transactionprovider.StartableTransactionProcess;

public abstract class AbstractStepProcess implements Abortable, StartableTransactionProcess {

    protected final TaggedLogger logger;
    protected ProcessStep step;

    protected boolean started;

    public AbstractStepProcess(String logTag) {
        logger = new TaggedLogger(logTag);
    }

    @Override
    public synchronized void start() {
        if (this.started) {
            throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY,
                    String.format("Process step '%s' already started", this.getClass().getSimpleName()));
        }
        this.started = true;
    }

    protected void tearDownStep() {
        logger.trace("teardown");
        this.step = null;
        // Clearing started here is what lets start() run again on the same instance; detachStep()
        // clears only the step and leaves the flag set.
        this.started = false;
    }

    @Override
    public boolean canBeAborted() {
        if (this.step instanceof Abortable) {
            return ((Abortable) step).canBeAborted();
        } else {
            return false;
        }
    }

    @Override
    public boolean requestAbort() {
        if (this.step instanceof Abortable) {
            return ((Abortable) step).requestAbort();
        } else {
            return false;
        }
    }

    protected void attachStep(ProcessStep step) {
        logger.info(String.format("attach step '%s'", step));
        this.step = step;
    }

    protected void detachStep() {
        logger.info(String.format("detach step '%s'", step));
        this.step = null;
    }
}
