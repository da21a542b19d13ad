/*
 * Changes the tip on an existing transaction with an authenticated JSON POST. adjustTip points the
 * endpoint at the transaction that the parameters reference and adds receipt options for the given
 * locale. It builds the tip-adjust body with the injected helper and parses the reply as a
 * transaction response.
 */
package io.mpos.network.sydatra.requests;

import io.mpos.core.EnvironmentUrls;
import io.mpos.network.http.HttpServiceListener;
import io.mpos.network.http.MerchantAuthService;
import io.mpos.network.sydatra.support.ReceiptOptionsBuilder;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTipAdjustTransactionPayloadDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionInBodyServicesResponseDTO;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Locale;

public class TipAdjustRequest extends MerchantAuthService {

    private DTOConversionHelper dtoHelper;

    public TipAdjustRequest(DeviceInformation deviceInformation, EnvironmentUrls environmentUrls, ProviderOptions providerOptions, DTOConversionHelper dtoHelper) {
        super(deviceInformation, environmentUrls, providerOptions);
        this.dtoHelper = dtoHelper;
    }

    public void adjustTip(TransactionParameters transactionParameters, Locale locale, HttpServiceListener httpServiceListener) {
        this.httpServiceListener = httpServiceListener;

        ReceiptOptionsBuilder receiptOptionsBuilder = new ReceiptOptionsBuilder(getObjectMapper());
        // The target is the referenced transaction from the parameters; for example, identifier
        // abc gives "transactions/abc/tipAdjust?fields[]=merchantReceipt...".
        setEndPoint(String.format("transactions/%s/tipAdjust?%s", transactionParameters.getReferencedTransactionIdentifier(), receiptOptionsBuilder.buildReceiptOptions(locale)));

        // The injected helper turns the whole parameter object into the body; only the referenced
        // identifier goes into the path.
        BackendTipAdjustTransactionPayloadDTO dto = dtoHelper.createTipAdjustTransactionPayloadDTOFromTransactionParameters(transactionParameters);

        postJson(createServiceUrl(), dto, BackendTransactionInBodyServicesResponseDTO.class);
    }
}
