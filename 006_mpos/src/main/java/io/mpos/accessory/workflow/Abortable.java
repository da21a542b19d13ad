/*
 * Declares abort by caller with a callback, an abortability query, and disconnect-triggered abort.
 */
package io.mpos.accessory.workflow;

import io.mpos.transactions.callbacks.OperationCallback;

public interface Abortable {

	void abort(OperationCallback callBack);

	boolean canBeAborted();

	void abortAsResultOfAccessoryDisconnect();
}
