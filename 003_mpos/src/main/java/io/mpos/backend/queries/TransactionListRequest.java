/*
 * Fetches a page of a merchant's transactions. The constructor builds the query with OkHttp's
 * HttpUrl builder so values are percent-encoded, optionally appends the receipt fields fragment,
 * and stores the path under the merchant identifier; execute parses the reply as
 * BackendTransactionListResponseDTO.
 */
package io.mpos.backend.queries;

import com.squareup.okhttp.HttpUrl;

import io.mpos.core.backend.http.requests.MerchantServiceRequest;
import io.mpos.core.backend.http.requests.RequestCallback;
import io.mpos.backend.options.ReceiptOptionsBuilder;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionListResponseDTO;
import io.mpos.transactionprovider.FilterParameters;

public final class TransactionListRequest extends MerchantServiceRequest {

    private ReceiptOptionsBuilder optionsBuilder;

    public TransactionListRequest(DeviceInformation deviceInformation, ProviderMode providerMode, ProviderOptions providerOptions, FilterParameters filterParameters, boolean includeDetails, int pageIndex, int rowsPerPage, RequestCallback requestCallback) {
        super(deviceInformation, requestCallback, providerMode, providerOptions);
        // Created in the constructor body after super(), since it needs the inherited object
        // mapper.
        this.optionsBuilder = new ReceiptOptionsBuilder(this.getObjectMapper());
        // Placeholder scheme and host; only the encoded query part is used
        HttpUrl.Builder httpUrlBuilder = new HttpUrl.Builder().scheme("http").host("localhost");
        // pageIndex is passed unchanged as offset and rowsPerPage as limit; pageIndex 2 with 20
        // rows gives offset=2&limit=20.
        httpUrlBuilder.addQueryParameter("offset", String.valueOf(pageIndex))
                .addQueryParameter("limit", String.valueOf(rowsPerPage));
        // customIdentifier is added only when non-null, so a missing filter leaves no empty
        // parameter.
        if (filterParameters.getCustomIdentifier() != null) {
            httpUrlBuilder.addQueryParameter("customIdentifier", filterParameters.getCustomIdentifier());
        }
        // encodedQuery keeps the escapes, such as %20 for a space, and leaves out the placeholder
        // scheme and host.
        String urlQueryAddition = httpUrlBuilder.build().encodedQuery();
        if (includeDetails) {
            // The receipt fragment is already encoded, so it is joined with an ampersand rather
            // than added through the builder, which would encode it again.
            urlQueryAddition = urlQueryAddition + "&" + this.optionsBuilder.buildOptions(deviceInformation);
        }
        // Example: merchant m gives merchants/m/transactions?offset=2&limit=20.
        this.setPath(String.format("merchants/%s/transactions?%s", providerOptions.getMerchantIdentifier(), urlQueryAddition));


    }

    @Override
    public void execute() {
        this.request(this.getUrl(), BackendTransactionListResponseDTO.class);
    }


}
