package io.mpos.platform;

/**
 * Hands events (e.g. listener calls) to the context the platform delivers them in.
 */
public interface EventDispatcher {

    /**
     * Runs the given action in the dispatcher's context.
     * @param eventAction the action to run
     */
    void fire(Runnable eventAction);
}
