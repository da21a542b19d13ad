/*
 * Exposes the JSON posting and listener setting of MerchantAuthService, so the force-void service
 * can drive them. postRequest posts the payload to the URL from createServiceUrl and reads the
 * reply as the given class.
 */
package io.mpos.shared.network.services

import io.mpos.core.EnvironmentUrls
import io.mpos.network.http.HttpServiceListener
import io.mpos.network.http.MerchantAuthService
import io.mpos.platform.DeviceInformation
import io.mpos.provider.ProviderOptions

class ForceVoidTransactionServiceInternal(private val deviceInformation: DeviceInformation,
                                          private val providerOptions: ProviderOptions,
                                          deviceInformation1: DeviceInformation, environmentUrls: EnvironmentUrls, providerOptions1: ProviderOptions)
    : MerchantAuthService(deviceInformation1, environmentUrls, providerOptions1) {


    fun <T, Q> postRequest(payload: Q, response: Class<T>) {
        this.postJson(this.createServiceUrl(),payload,response)
    }

    fun <T : Any> setHttpServiceListener(listener: HttpServiceListener<T>) {
        this.httpServiceListener = listener
    }
}
