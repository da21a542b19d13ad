/*
 * Starts requests aimed at one device. Callers set tag and referenceTag fluently, then call an
 * operation method, which passes the values held at that moment into a new operation builder.
 */
package io.sydatra.payserver.bridge.model.message.builder.request;

import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.parameters.TransactionParameters;
import io.sydatra.payserver.bridge.model.message.MessageType;

public class DeviceRequestBuilder {
    private String device;
    private String tag;
    private String referenceTag;

    public DeviceRequestBuilder(String device) {
        this.device = device;
    }

    public DeviceRequestBuilder tag(String tag) {
        this.tag = tag;
        return this;
    }

    public DeviceRequestBuilder referenceTag(String referencedTag) {
        this.referenceTag = referencedTag;
        return this;
    }

    /**
     * Continues a session by its identifier and passes device and tag, but not referenceTag.
     */
    public ExecuteTransactionRequestBuilder executeTransaction(String sessionIdentifier) {
        return new ExecuteTransactionRequestBuilder(device, tag, sessionIdentifier);
    }

    /**
     * The given mode replaces the ONLINE default of the new builder.
     */
    public ExecuteTransactionRequestBuilder executeTransaction(TransactionParameters transactionParameters, TransactionMode transactionMode) {
        return new ExecuteTransactionRequestBuilder(device, tag, referenceTag, transactionParameters, transactionMode);
    }

    public ExecuteTransactionRequestBuilder executeTransaction(TransactionParameters transactionParameters, AccountParameters accountParameters) {
        // The device is not passed, so the new builder's getDevice() returns null and its resource
        // path is empty.
        return new ExecuteTransactionRequestBuilder(tag, referenceTag, transactionParameters, accountParameters);
    }

    public GenericEmptyRequestBuilder abortOperation() {
        // Passes device and tag, but not referenceTag.
        return new GenericEmptyRequestBuilder(MessageType.ABORT_OPERATION_REQUEST, device, tag);
    }
}
