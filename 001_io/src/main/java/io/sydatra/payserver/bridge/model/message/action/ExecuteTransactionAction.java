package io.sydatra.payserver.bridge.model.message.action;

/**
 * Asks the client to act on the ongoing execute transaction, e.g. to submit a signature.
 */
public class ExecuteTransactionAction {
    private ActionType type;

    public ActionType getType() {
        return type;
    }

    public void setType(ActionType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "ExecuteTransactionAction{" +
                "type=" + type +
                '}';
    }
}
