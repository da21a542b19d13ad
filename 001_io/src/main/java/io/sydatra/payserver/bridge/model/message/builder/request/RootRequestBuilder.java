/*
 * Starts requests that are not tied to a device. Callers set tag and, where needed, referencedTag
 * fluently, then call one operation method, which passes those values into a new
 * operation-specific builder. Only executeTransaction, abortOperation and submitSignature pass
 * referencedTag, while the other operations receive just the tag. Because the values are handed
 * over as arguments, changing tag afterwards does not affect builders already created.
 */
package io.sydatra.payserver.bridge.model.message.builder.request;

import io.mpos.provider.ProviderMode;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.parameters.TransactionParameters;
import io.sydatra.payserver.bridge.model.message.MessageType;

public class RootRequestBuilder {

    private String tag;
    private String referencedTag;

    public RootRequestBuilder tag(String tag) {
        this.tag = tag;
        return this;
    }

    /**
     * Has an effect only for executeTransaction, abortOperation and submitSignature.
     */
    public RootRequestBuilder referenceTag(String referencedTag) {
        this.referencedTag = referencedTag;
        return this;
    }

    public LoginMerchantRequestBuilder loginMerchant(ProviderMode providerMode, String merchantIdentifier, String merchantSecret) {
        return new LoginMerchantRequestBuilder(tag, providerMode, merchantIdentifier, merchantSecret);
    }

    public GetDevicesRequestBuilder getDevices() {
        return new GetDevicesRequestBuilder(tag);
    }

    public GetTransactionRequestBuilder getTransaction(String identifier, TransactionMode transactionMode) {
        return new GetTransactionRequestBuilder(tag, identifier, transactionMode);
    }

    /**
     * Passes only the tag, while the overload below also takes filters and a mode.
     */
    public QueryTransactionsRequestBuilder queryTransactions() {
        return new QueryTransactionsRequestBuilder(tag);
    }

    public QueryTransactionsRequestBuilder queryTransactions(FilterParameters filterParameters, TransactionMode transactionMode) {
        return new QueryTransactionsRequestBuilder(tag, filterParameters, transactionMode);
    }

    public AmendTransactionRequestBuilder amendTransaction(TransactionMode transactionMode, TransactionParameters transactionParameters) {
        // Passes the tag but not referencedTag.
        return new AmendTransactionRequestBuilder(tag, transactionMode, transactionParameters);
    }

    public ExecuteTransactionRequestBuilder executeTransaction(TransactionParameters transactionParameters, AccountParameters accountParameters) {
        // Takes no device, so the resulting request has an empty resource path.
        return new ExecuteTransactionRequestBuilder(tag, referencedTag, transactionParameters, accountParameters);
    }

    public SynchronizeConfigurationRequestBuilder synchronizeConfiguration() {
        return new SynchronizeConfigurationRequestBuilder(tag);
    }

    public SubmitTransactionsBatchRequestBuilder submitTransactionsBatch() {
        return new SubmitTransactionsBatchRequestBuilder(tag);
    }

    public GenericEmptyRequestBuilder abortOperation() {
        // The argument order here (tag, referencedTag, type) differs from DeviceRequestBuilder's
        // call (type, device, tag), so the two calls use different constructors.
        return new GenericEmptyRequestBuilder(tag, referencedTag, MessageType.ABORT_OPERATION_REQUEST);
    }

    public SubmitSignatureRequestBuilder submitSignature() {
        return new SubmitSignatureRequestBuilder(tag, referencedTag);
    }
}
