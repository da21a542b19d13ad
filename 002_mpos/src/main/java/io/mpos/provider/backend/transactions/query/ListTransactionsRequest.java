/*
 * Lists a merchant's transactions one page at a time. The constructor assembles a query from the
 * offset, the limit, an optional custom-identifier filter and, when asked, the receipt options,
 * and sets that query on the merchant's transactions path. performRequest issues a GET and expects
 * a BackendTransactionListResponseDTO.
 */
package io.mpos.provider.backend.transactions.query;

import com.squareup.okhttp.HttpUrl;

import io.mpos.operations.ProviderUrls;
import io.mpos.network.request.BaseTransactionRequest;
import io.mpos.network.request.ResponseCallback;
import io.mpos.provider.backend.options.ReceiptOptionsBuilder;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionListResponseDTO;
import io.mpos.transactionprovider.FilterParameters;

import java.util.Locale;

public final class ListTransactionsRequest extends BaseTransactionRequest {

    private ReceiptOptionsBuilder receiptOptions;

    public ListTransactionsRequest(DeviceInformation deviceInformation,
                                   ProviderUrls urls,
                                   Locale locale,
                                   ProviderMode providerMode,
                                   ProviderOptions providerOptions,
                                   FilterParameters filterParameters,
                                   boolean loadReceipts,
                                   int offset,
                                   int limit,
                                   ResponseCallback callback) {
        super(deviceInformation, urls, callback, providerMode, providerOptions);

        receiptOptions = new ReceiptOptionsBuilder(getObjectMapper());

        // The urls are dummy as the path will be overriden
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("http")
                .host("localhost");

        // Add required params
        builder.addQueryParameter("offset",  String.valueOf(offset))
                .addQueryParameter("limit", String.valueOf(limit));

        // Add optional params
        if (filterParameters.getCustomIdentifier() != null) {
            // Only the custom identifier is taken from FilterParameters, and HttpUrl
            // percent-encodes its value.
            builder.addQueryParameter("customIdentifier", filterParameters.getCustomIdentifier());
        }

        // Only the encoded query part of the throwaway URL is kept. For example, offset 40 and
        // limit 20 give "offset=40&limit=20".
        String url = builder.build().encodedQuery();

        // The receipt options are already URL-encoded by ReceiptOptionsBuilder. They are therefore
        // appended as text instead of through addQueryParameter, which would encode them a second
        // time.
        if (loadReceipts) {
            url = url + "&" + receiptOptions.buildOptions(locale);
        }

        // The merchant identifier is read straight from providerOptions. With loadReceipts false,
        // the path is e.g. merchants/<id>/transactions?offset=0&limit=20.
        setPath("merchants/" + providerOptions.getMerchantIdentifier() + "/transactions?" + url);
    }

    @Override
    public void performRequest() {
        get(getUrl(), BackendTransactionListResponseDTO.class);
    }

}
