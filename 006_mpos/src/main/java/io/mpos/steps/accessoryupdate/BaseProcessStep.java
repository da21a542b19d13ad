/*
 * Shared base for the process steps: it holds a tagged logger, the process context and the started
 * and abort flags. Subclasses call start when a step begins, and start refuses a second start
 * until teardown clears the flag.
 */
package io.mpos.steps.accessoryupdate;

import io.mpos.logging.TaggedLogger;
import io.mpos.messages.ProcessContext;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;

public abstract class BaseProcessStep implements ProcessStep {

    protected final TaggedLogger log;
    protected boolean abortRequested;
    protected boolean started;
    protected ProcessContext context;

    public BaseProcessStep(String logTag, ProcessContext context) {
        this.context = context;
        this.log = new TaggedLogger(logTag);
    }

    protected synchronized void start() {
        log.trace(String.format("process step '%s' started", this.getClass().getSimpleName()));
        // Stops a step from being reused before its previous run has been torn down.
        if (started) {
            throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, String.format("Process step '%s' already started", this.getClass().getSimpleName()));
        }

        started = true;
    }

    protected void teardown() {
        log.trace(String.format("process step '%s' teardown ", this));
        started = false;
    }

}
