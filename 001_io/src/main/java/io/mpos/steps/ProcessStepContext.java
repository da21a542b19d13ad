/*
 * Class with no members; ProcessStepChain takes an instance and stores it.
 */
package io.mpos.steps;

public final class ProcessStepContext {
}
