/*
 * Fetches one page of a merchant's transactions with a JSON GET. The constructor builds the query
 * from offset, limit, an optional custom identifier filter and, when asked, the receipt options
 * for the locale. It then sets the path under the merchant identifier, and execute issues the GET.
 */
package io.mpos.provider.backend.queries;

import com.squareup.okhttp.HttpUrl;

import io.mpos.backend.request.MerchantAuthRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.provider.backend.receipts.ReceiptOptionsBuilder;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionListResponseDTO;
import io.mpos.transactionprovider.FilterParameters;

import java.util.Locale;

public final class TransactionListRequest extends MerchantAuthRequest  {

    private ReceiptOptionsBuilder optionsBuilder;

    public TransactionListRequest(final DeviceInformation deviceInformation, final ProviderEndpoints endpoints, final Locale locale, final ProviderMode providerMode, final ProviderOptions options, final FilterParameters filterParameters, final boolean withLocale, final int offset, final int limit, final ResponseCallback callback) {
        super(deviceInformation, endpoints, callback, providerMode, options);

        this.optionsBuilder = new ReceiptOptionsBuilder(getObjectMapper());

        // The scheme and host are placeholders: only the encoded query of this URL is kept, which
        // gives OkHttp's escaping of the parameter values.
        HttpUrl.Builder httpBuilder = new HttpUrl.Builder().scheme("http").host("localhost");
        httpBuilder.addQueryParameter("offset", String.valueOf(offset));
        httpBuilder.addQueryParameter("limit", String.valueOf(limit));
        // A null custom identifier adds no parameter, so with offset 0 and limit 20 the query is
        // just offset=0&limit=20.
        if(filterParameters.getCustomIdentifier() != null) {
            httpBuilder.addQueryParameter("customIdentifier", filterParameters.getCustomIdentifier());
        }

        String optionsQuery = httpBuilder.build().encodedQuery();

        if(withLocale) {
            // The receipt options are already encoded, so they are joined with & after the
            // builder's output instead of being added as parameters, which would encode them
            // twice.
            optionsQuery += "&" + optionsBuilder.buildOptionsForLocale(locale);
        }

        setPath("merchants/" + options.getMerchantIdentifier() + "/transactions?" + optionsQuery);
    }

    @Override
    public final void execute() {
        getJson(getRequestName(), BackendTransactionListResponseDTO.class);
    }

}
