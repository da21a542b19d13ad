/*
 * Requests one rendered receipt of a transaction, chosen by receipt type and format in the path,
 * and parses the reply as BackendTransactionReceiptResponseDTO.
 */
package io.mpos.backend.queries;

import io.mpos.core.backend.http.requests.MerchantServiceRequest;
import io.mpos.core.backend.http.requests.RequestCallback;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionReceiptResponseDTO;
import io.mpos.internal.receipt.ReceiptType;

public final class TransactionReceiptRequest extends MerchantServiceRequest {

    public TransactionReceiptRequest(DeviceInformation deviceInformation, ProviderMode providerMode, ProviderOptions providerOptions, ReceiptType receiptType, String transactionIdentifier, String receiptFormat, RequestCallback requestCallback) {
        super(deviceInformation, requestCallback, providerMode, providerOptions);
        // Example: MERCHANT, transaction t and format f give transactions/t/receipts/merchant/f.
        this.setPath("transactions/" + transactionIdentifier + "/receipts/" + this.receiptTypeKey(receiptType) + "/" + receiptFormat);
    }

    @Override
    public void execute() {
        this.request(this.getUrl(), BackendTransactionReceiptResponseDTO.class);
    }

    /**
     * Maps the enum to its path segment; any constant other than MERCHANT or CUSTOMER returns
     * null, which the concatenation writes as the text null, and a null receiptType makes the
     * switch throw NullPointerException.
     */
    private String receiptTypeKey(ReceiptType receiptType) {
        switch (receiptType) {
            case MERCHANT:
                return "merchant";
            case CUSTOMER:
                return "customer";
            default:
                return null;
        }
    }
}
