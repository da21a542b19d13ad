/*
 * Callback pair that receives either a parsed response or an MposError.
 */
package io.mpos.network.http;

import io.mpos.errors.MposError;

public interface HttpServiceListener<T> {
	void onHTTPServiceSuccess(HttpService httpService, T response);

	void onHTTPServiceFailure(HttpService httpService, MposError error);
}
