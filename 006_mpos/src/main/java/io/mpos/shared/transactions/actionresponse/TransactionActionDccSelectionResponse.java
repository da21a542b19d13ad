/*
 * Immutable action response that records, through the Selected enum fixed at construction, whether
 * the original or the converted DCC amount was chosen.
 */
package io.mpos.shared.transactions.actionresponse;

import io.mpos.transactions.actionresponse.TransactionActionResponse;

public class TransactionActionDccSelectionResponse extends TransactionActionResponse {

    public enum Selected {
        ORIGINAL,
        CONVERTED
    }

    private final Selected selected;

    public TransactionActionDccSelectionResponse(Selected selected) {
        this.selected = selected;
    }

    public Selected getSelected() {
        return selected;
    }

    @Override
    public String toString() {
        return "TransactionActionDccSelectionResponse{" +
                "selected=" + selected +
                '}';
    }
}
