/*
 * Contract for workflows that can be aborted on request, asked whether abort is possible, or ended
 * after a disconnect.
 */
package io.mpos.accessory.workflow;

import io.mpos.internal.processing.callback.SimpleCallback;

public interface AbortableWorkflow {
    void abort(SimpleCallback listener);

    boolean canBeAborted();

    void abortAsResultOfAccessoryDisconnect();
}
