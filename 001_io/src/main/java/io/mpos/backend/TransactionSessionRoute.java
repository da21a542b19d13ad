/*
 * Fetches one transaction session by its identifier with a GET under API version v2.1, reading the
 * reply as BackendTransactionServicesResponseDTO. Provider mode comes from the options.
 */
package io.mpos.backend;

import io.mpos.backend.request.MerchantAuthRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionServicesResponseDTO;

public final class TransactionSessionRoute extends MerchantAuthRequest {

  public TransactionSessionRoute(DeviceInformation deviceInformation, ProviderEndpoints providerEndpoints, ProviderOptions providerOptions, String transactionSessionId, ResponseCallback callback) {
    super(deviceInformation, providerEndpoints, callback, providerOptions.getProviderMode(), providerOptions);
    this.setPath("transactionSessions/" + transactionSessionId);

  }

  @Override
  public final void execute() {
    getJson(getRequestName(), BackendTransactionServicesResponseDTO.class);
  }

  @Override
  protected final String apiVersion() {
    return "v2.1";
  }

}
