/*
 * Builds a POST request that adjusts the tip of an earlier transaction, identified by the
 * referenced transaction identifier in the given parameters. The constructor does all the work: it
 * resolves the locale, builds a path that also asks for merchant and customer receipts in that
 * language and the default time zone, and converts the parameters to the payload. Execute only
 * posts it.
 */
package io.mpos.backend;

import io.mpos.backend.request.MerchantAuthRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.provider.backend.receipts.ReceiptOptionsBuilder;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTipAdjustTransactionPayloadDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionInBodyServicesResponseDTO;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Adjusts the tip of a referenced transaction.
 */
public final class TipAdjustRequest extends MerchantAuthRequest {

    /**
     * Field initializers run after the super constructor returns and before the constructor body,
     * so the builder is ready when the path is assembled below.
     */
    private ReceiptOptionsBuilder optionsBuilder = new ReceiptOptionsBuilder(getObjectMapper());

    private BackendTipAdjustTransactionPayloadDTO payload;

    public TipAdjustRequest(final DeviceInformation deviceInformation, final ProviderEndpoints endpoints, final Locale locale,
                            final ProviderMode providerMode, final ProviderOptions providerOptions, final TransactionParameters transactionParameters,
                            final ResponseCallback responseCallback) {
        super(deviceInformation, endpoints, responseCallback, providerMode, providerOptions);

        // The checked locale, not the raw one, supplies the receipt language.
        final Locale checkedLocale = LocalizationServer.checkAndAssignLocaleWithFallbackToLanguage(locale);
        final String language = LocalizationServer.getInApiFormat(checkedLocale);
        final String timeZoneId = TimeZone.getDefault().getID();

        // The same language string serves as both the language and the region of the receipt
        // options.
        path = "transactions/" + transactionParameters.getReferencedTransactionIdentifier() + "/tipAdjust?" + optionsBuilder.buildOptions(language, language, timeZoneId);
        payload = new DTOConversionHelper().createTipAdjustTransactionPayloadDTOFromTransactionParameters(transactionParameters);
    }

    @Override
    public final void execute() {
        postJson(getRequestName(), payload, BackendTransactionInBodyServicesResponseDTO.class);
    }
}
