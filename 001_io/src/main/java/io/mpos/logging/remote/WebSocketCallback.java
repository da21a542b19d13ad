/*
 * Connection events a WebSocketClient reports to its owner.
 */
package io.mpos.logging.remote;

import io.mpos.errors.MposError;

public interface WebSocketCallback {
    void onOpen();

    void onClose();

    void onFailure(MposError error);
}
