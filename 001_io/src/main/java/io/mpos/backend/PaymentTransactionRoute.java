/*
 * Sends the payment step of a registered transaction session as JSON and reads the reply as
 * BackendTransactionServicesResponseDTO. The path holds the session identifier plus receipt
 * options for the locale, and the payload is converted once in the constructor, so later changes
 * to the transaction are not sent.
 */
package io.mpos.backend;

import io.mpos.backend.request.MerchantAuthRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.provider.backend.receipts.ReceiptOptionsBuilder;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendExecuteTransactionPayloadDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionServicesResponseDTO;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;

import java.util.Locale;

public final class PaymentTransactionRoute extends MerchantAuthRequest {

    /**
     * Field initializers run right after super(...) returns, so this builder exists by the time
     * the constructor builds the path.
     */
    private ReceiptOptionsBuilder queryBuilder = new ReceiptOptionsBuilder(getObjectMapper());

    private BackendExecuteTransactionPayloadDTO payload;

  public PaymentTransactionRoute(DeviceInformation deviceInformation, ProviderEndpoints providerEndpoints,
                          Locale locale,
                          ProviderMode mode, ProviderOptions providerOptions,
                          ResponseCallback callback, Transaction transaction) {
    super(deviceInformation, providerEndpoints, callback, mode, providerOptions);


    this.path = "transactionSessions/" + transaction.getSessionIdentifier() + "/payment?" + queryBuilder.buildOptionsForLocale(locale);
    // The cast requires a DefaultTransaction; other Transaction implementations throw
    // ClassCastException.
    payload = new DTOConversionHelper().createExecuteTransactionDTO((DefaultTransaction) transaction);
  }


  @Override
  public final void execute() {
    postJson(getRequestName(), payload, BackendTransactionServicesResponseDTO.class);
  }
}
