/*
 * Lists a merchant's transactions one page at a time through an authenticated GET. The constructor
 * builds the whole endpoint at once from paging, an optional custom-identifier filter and, when
 * asked, receipt options. getTransactionList then only attaches the listener and sends.
 */
package io.mpos.network.sydatra.queries;

import com.squareup.okhttp.HttpUrl;

import io.mpos.core.EnvironmentUrls;
import io.mpos.network.http.HttpServiceListener;
import io.mpos.network.http.MerchantAuthService;
import io.mpos.network.sydatra.support.ReceiptOptionsBuilder;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionListResponseDTO;
import io.mpos.transactionprovider.FilterParameters;

import java.util.Locale;

public final class TransactionListRequest extends MerchantAuthService {

    private ReceiptOptionsBuilder receiptOptions;

    public TransactionListRequest(DeviceInformation deviceInformation, EnvironmentUrls environmentUrls, Locale locale,
                                  ProviderOptions providerOptions, FilterParameters filterParameters,
                                  boolean receiptsRequested, int offset, int limit) {
        super(deviceInformation, environmentUrls, providerOptions);

        this.receiptOptions = new ReceiptOptionsBuilder(getObjectMapper());

        // the URL builder only serves to encode the query; scheme and host are discarded
        HttpUrl.Builder builder = new HttpUrl.Builder().scheme("http").host("localhost");
        // Offset and limit are always sent; for example, offset 20 and limit 10 give
        // "offset=20&limit=10".
        builder.addQueryParameter("offset", String.valueOf(offset))
                .addQueryParameter("limit", String.valueOf(limit));

        // Of the filter parameters, only a non-null custom identifier is added here.
        if ((filterParameters.getCustomIdentifier() != null)) {
            builder.addQueryParameter("customIdentifier", filterParameters.getCustomIdentifier());
        }

        // encodedQuery returns only the percent-encoded part after "?", so the placeholder host
        // never reaches the endpoint.
        String query = builder.build().encodedQuery();

        // Receipt options come from ReceiptOptionsBuilder already URL-encoded, so they are
        // appended as raw text; passing them through the builder would encode them a second time.
        if (receiptsRequested) {
            query += "&" + receiptOptions.buildReceiptOptions(locale);
        }

        // Example result:
        // "merchants/M1/transactions?offset=0&limit=20&fields[]=merchantReceipt...".
        setEndPoint("merchants/" + providerOptions.getMerchantIdentifier() + "/transactions?" + query);
    }

    public void getTransactionList(HttpServiceListener httpServiceListener) {
        this.httpServiceListener = httpServiceListener;

        getJson(createServiceUrl(), BackendTransactionListResponseDTO.class);
    }
}
