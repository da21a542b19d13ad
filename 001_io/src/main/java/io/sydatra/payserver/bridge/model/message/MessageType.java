/*
 * Lists the message kinds exchanged by the bridge and links each request kind to the kinds sent
 * back for it. A request constant stores its response kind, and for some requests also an update
 * or action kind, so callers can ask a request what to expect in return. Each response constant is
 * declared before the request that names it, because an enum constant's arguments cannot refer to
 * a constant declared later.
 */
package io.sydatra.payserver.bridge.model.message;

public enum MessageType {
    UNKNOWN_RESPONSE,
    LOGIN_MERCHANT_RESPONSE,
    LOGIN_MERCHANT_REQUEST(LOGIN_MERCHANT_RESPONSE),
    GET_DEVICES_RESPONSE,
    GET_DEVICES_REQUEST(GET_DEVICES_RESPONSE),
    ABORT_OPERATION_RESPONSE,
    ABORT_OPERATION_REQUEST(ABORT_OPERATION_RESPONSE),
    GET_TRANSACTION_RESPONSE,
    GET_TRANSACTION_REQUEST(GET_TRANSACTION_RESPONSE),
    QUERY_TRANSACTIONS_RESPONSE,
    QUERY_TRANSACTIONS_REQUEST(QUERY_TRANSACTIONS_RESPONSE),
    EXECUTE_TRANSACTION_RESPONSE,
    EXECUTE_TRANSACTION_UPDATE,
    EXECUTE_TRANSACTION_ACTION,
    EXECUTE_TRANSACTION_REQUEST(EXECUTE_TRANSACTION_RESPONSE, EXECUTE_TRANSACTION_UPDATE, EXECUTE_TRANSACTION_ACTION),
    AMEND_TRANSACTION_RESPONSE,
    AMEND_TRANSACTION_UPDATE,
    AMEND_TRANSACTION_REQUEST(AMEND_TRANSACTION_RESPONSE, AMEND_TRANSACTION_UPDATE),
    SUBMIT_SIGNATURE_RESPONSE,
    SUBMIT_SIGNATURE_REQUEST(SUBMIT_SIGNATURE_RESPONSE),
    SYNCHRONIZE_CONFIGURATION_RESPONSE,
    SYNCHRONIZE_CONFIGURATION_REQUEST(SYNCHRONIZE_CONFIGURATION_RESPONSE),
    SUBMIT_TRANSACTIONS_BATCH_RESPONSE,
    SUBMIT_TRANSACTIONS_BATCH_REQUEST(SUBMIT_TRANSACTIONS_BATCH_RESPONSE);

    /**
     * Stay null on every constant built through a constructor that does not set them.
     */
    private MessageType responseType;
    private MessageType updateType;
    private MessageType actionType;

    MessageType() {
    }

    MessageType(MessageType responseType) {
        this.responseType = responseType;
    }

    MessageType(MessageType responseType, MessageType updateType) {
        this.responseType = responseType;
        this.updateType = updateType;
    }

    MessageType(MessageType responseType, MessageType updateType, MessageType actionType) {
        this.responseType = responseType;
        this.updateType = updateType;
        this.actionType = actionType;
    }

    public MessageType getResponseType() {
        // Falls back to UNKNOWN_RESPONSE when no response kind is stored, so
        // LOGIN_MERCHANT_RESPONSE.getResponseType() returns UNKNOWN_RESPONSE, not null.
        return responseType != null ? responseType : MessageType.UNKNOWN_RESPONSE;
    }

    /**
     * Has no fallback: only EXECUTE_TRANSACTION_REQUEST and AMEND_TRANSACTION_REQUEST return a
     * value, and every other constant returns null.
     */
    public MessageType getUpdateType() {
        return updateType;
    }

    /**
     * Non-null only for EXECUTE_TRANSACTION_REQUEST.
     */
    public MessageType getActionType() {
        return actionType;
    }
}
