/*
 * Adds merchant credentials to every endpoint request. The identifier and secret key are copied
 * from ProviderOptions once, at construction, and getHeaderFields appends an Authorization header
 * built from them to the base headers.
 */
package io.mpos.network.http;

import io.mpos.core.EnvironmentUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;

import java.util.Map;

public abstract class MerchantAuthService extends EndpointService {

	private String mMerchantIdentifier;
	private String mMerchantSecretKey;

	public MerchantAuthService(DeviceInformation deviceInformation, EnvironmentUrls environmentUrls, ProviderOptions options) {
		super(deviceInformation, environmentUrls, options.getProviderMode());
		mMerchantIdentifier = options.getMerchantIdentifier();
		mMerchantSecretKey = options.getMerchantSecretKey();
	}

	@Override
	protected Map<String, String> getHeaderFields() {
		Map<String, String> headers = super.getHeaderFields();
		// Replaces any Authorization entry already in the map; LoggingInterceptor removes this
		// header before it logs request headers.
		headers.put("Authorization", "paysample-merchantIdentifier merchantIdentifier=" + mMerchantIdentifier + ",merchantSecretKey=" + mMerchantSecretKey);
		return headers;
	}

	public String getMerchantIdentifier() {
		return mMerchantIdentifier;
	}
}
