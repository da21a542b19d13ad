/*
 * Runs each event action at once on the calling thread. fire returns only after the action
 * finishes, and its exceptions reach the caller.
 */
package io.mpos.platform.android;

import io.mpos.platform.EventDispatcher;

public final class SynchronousEventDispatcher implements EventDispatcher {

    @Override
    public final void fire(final Runnable eventAction) {
        eventAction.run();
    }
}
