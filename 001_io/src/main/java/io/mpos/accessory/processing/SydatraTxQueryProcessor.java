/*
 * Answers transaction queries against a backend by turning each of three operations (single
 * transaction lookup, filtered paging through a list, and a receipt status request) into a backend
 * request object. Each request is built from the shared device information, endpoint
 * configuration, provider mode and provider options, then executed at once. Replies come back
 * asynchronously through ResponseCallback adapters. TransactionGetCallback and
 * TransactionListCallback turn the response DTOs into Transaction objects using this processor's
 * converter, while the receipt call reports only the identifier.
 */
package io.mpos.accessory.processing;

import io.mpos.errors.MposError;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.internal.processing.TransactionFilterOperations;
import io.mpos.internal.processing.callback.FilteredTransactionsCallback;
import io.mpos.internal.processing.callback.StringResultCallback;
import io.mpos.internal.processing.callback.StringTransactionCallback;
import io.mpos.backend.request.ApiRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.provider.backend.queries.ReceiptStatusRequest;
import io.mpos.provider.backend.queries.TransactionGetRequest;
import io.mpos.provider.backend.queries.TransactionListRequest;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.transactionprovider.FilterParameters;

import java.util.Locale;

/**
 * A class which queries the transaction management API's of a sydatra instance
 */
public final class SydatraTxQueryProcessor extends TransactionFilterOperations {
    private ProviderOptions providerOptions;
    /**
     * Package-private so the callback adapters in this package can reach it through their
     * reference to this processor; it is created once in the constructor and shared by every
     * query.
     */
    DTOConversionHelper converter;
    private DeviceInformation deviceInfo;
    private ProviderEndpoints config;

    public SydatraTxQueryProcessor(DeviceInformation deviceInfo, ProviderEndpoints config,
                                    Provider provider, ProviderOptions options) {
        super(provider);
        providerOptions = options;
        this.config = config;
        converter = new DTOConversionHelper();
        this.deviceInfo = deviceInfo;
    }

    @Override
    public final void queryTransactionsByString(final String identifier, Locale locale, final StringTransactionCallback callback) {
        Log.t("SydatraTxQueryProcessor","lookupTransaction");
        // The identifier goes both to the request and to the callback adapter, which echoes it
        // back on success and on failure so the caller can tell which lookup finished.
        new TransactionGetRequest(deviceInfo, config, locale,
                providerOptions.getProviderMode(), providerOptions, identifier, new TransactionGetCallback(this, callback, identifier)).execute();
    }

    @Override
    public final void filterTransactions(final FilterParameters filter,
                                               final boolean reverseOrder,
                                               final int skip,
                                               final int limit,
                                               final Locale locale,
                                               final FilteredTransactionsCallback callback) {
        Log.t("SydatraTxQueryProcessor","queryTransactions");
        // All paging arguments are copied into the adapter as well as the request, because
        // FilteredTransactionsCallback reports them back unchanged with the result page or the
        // error.
        new TransactionListRequest(deviceInfo, config, locale,
                providerOptions.getProviderMode(), providerOptions, filter, reverseOrder, skip, limit, new TransactionListCallback(this, callback, filter, reverseOrder, skip, limit)).execute();
    }

    @Override
    public final void fetchReceipt(final String identifier, String accountName, Locale locale,
                                     final StringResultCallback callback) {
        Log.t("SydatraTxQueryProcessor","sendCustomerReceiptForTransaction");
        new ReceiptStatusRequest(deviceInfo, config, providerOptions.getProviderMode(), providerOptions, identifier,
                accountName, locale, new ResponseCallback() {
            @Override
            public void onSuccess(ApiRequest request, Object result) {
                // The response result is ignored here; success is reported with the identifier
                // alone.
                callback.success(identifier);
            }

            @Override
            public void onFailure(ApiRequest request, MposError error) {
                callback.failure(identifier, error);
            }
        }).execute();
    }
}
