package io.mpos.steps.accessoryupdate;

/**
 * A step or process that can be asked to abort.
 */
public interface Abortable {

    boolean canBeAborted();

    /**
     * Returns whether the abort request was accepted.
     */
    boolean requestAbort();
}
