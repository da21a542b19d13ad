package io.mpos.steps.accessoryupdate;

/**
 * One step of a step process; a process has at most one step attached at a time.
 */
public interface ProcessStep {
}
