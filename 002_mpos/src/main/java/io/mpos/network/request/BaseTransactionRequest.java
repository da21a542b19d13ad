package io.mpos.network.request;

import io.mpos.operations.ProviderUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;

import java.util.Map;

/**
 * Requests made on behalf of a merchant: they authenticate with the merchant identifier and
 * secret key read from the provider options when built, and name the reader and the request they
 * concern in headers.
 */
public abstract class BaseTransactionRequest extends JsonApiRequest {
	protected ProviderOptions providerOptions;
	protected String readerId;
	private String merchantIdentifier;
	private String merchantSecretKey;

	public BaseTransactionRequest(DeviceInformation deviceInformation, ProviderUrls endpointProvider, ResponseCallback callback, ProviderMode mode, ProviderOptions providerOptions) {
		super(deviceInformation, endpointProvider, callback, mode);
		this.providerOptions = providerOptions;
		this.merchantIdentifier = providerOptions.getMerchantIdentifier();
		this.merchantSecretKey = providerOptions.getMerchantSecretKey();
	}

	/**
	 * Sent as the transaction header; by default the transaction identifier set on this request.
	 */
	protected String getRequestIdentifier() {
		return transactionId;
	}

	protected String getMerchantIdentifier() {
		return merchantIdentifier;
	}

	protected String getMerchantId() {
		return getMerchantIdentifier();
	}

	@Override
	protected Map<String, String> getHeaders() {
		Map<String, String> headers = super.getHeaders();
		headers.put("Authorization", "sydatra-merchantIdentifier merchantIdentifier="
				+ merchantIdentifier + ",merchantSecretKey=" + merchantSecretKey);

		if (readerId != null && !readerId.isEmpty()) {
			headers.put("X-Accessory-Id", readerId);
		}

		String requestIdentifier = getRequestIdentifier();
		if (requestIdentifier != null && !requestIdentifier.isEmpty()) {
			headers.put("X-Transaction-Id", requestIdentifier);
		}
		return headers;
	}
}
