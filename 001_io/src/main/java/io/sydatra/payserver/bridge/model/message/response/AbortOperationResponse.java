/*
 * Holds a single AbortStatus for the abort answer. It is null until setAbortStatus is called.
 */
package io.sydatra.payserver.bridge.model.message.response;

import io.sydatra.payserver.bridge.model.server.AbortStatus;

/**
 * Tells whether the operation named by the abort request was aborted.
 */
public class AbortOperationResponse {
    /**
     * Takes one of OK, CANNOT_BE_ABORTED or NOTHING_TO_ABORT.
     */
    private AbortStatus abortStatus;

    public AbortStatus getAbortStatus() {
        return abortStatus;
    }

    public void setAbortStatus(AbortStatus abortStatus) {
        this.abortStatus = abortStatus;
    }

    @Override
    public String toString() {
        return "AbortOperationResponse{" +
                "abortStatus=" + abortStatus +
                '}';
    }
}
