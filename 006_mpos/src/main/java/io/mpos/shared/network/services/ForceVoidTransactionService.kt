/*
 * Voids a transaction on the backend by posting its status as the reason, but only after checking
 * that status against a fixed allowed list. A status outside the list fails at once through the
 * listener, and no request is sent. Otherwise, start wires an HTTP listener into the internal
 * service, sets the endpoint for this transaction and posts the payload. The backend response is
 * converted to a Transaction and passed to onSuccess, while HTTP errors go unchanged to onFailure.
 * The listener and endpoint are stored on the one internal service, so each start call replaces
 * the values from the previous call.
 */
package io.mpos.shared.network.services

import io.mpos.core.EnvironmentUrls
import io.mpos.errors.ErrorType
import io.mpos.errors.MposError
import io.mpos.network.http.HttpService
import io.mpos.network.http.HttpServiceListener
import io.mpos.platform.DeviceInformation
import io.mpos.provider.ProviderOptions
import io.mpos.shared.errors.DefaultMposError
import io.mpos.shared.network.dto.ForceVoidPayloadDTO
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionInBodyServicesResponseDTO
import io.mpos.transactions.Transaction
import io.mpos.transactions.TransactionStatusDetailsCodes

class ForceVoidTransactionService(providerOptions: ProviderOptions, deviceInformation: DeviceInformation) {

    companion object {
        /**
         * The transaction id fills the placeholder, so "abc" gives "transactions/abc/void".
         */
        private const val ENDPOINT_TEMPLATE = "transactions/%s/void"

        /**
         * Only these two autoreversal error codes may be force-voided; any other status fails
         * before a request is made.
         */
        private val validStatusCodes = listOf(
                TransactionStatusDetailsCodes.ERROR_AUTOREVERSAL_LOGOUT,
                TransactionStatusDetailsCodes.ERROR_AUTOREVERSAL_INCONCLUSIVE
        )
    }

    private val internalService: ForceVoidTransactionServiceInternal
    private val dtoConversionHelper = DTOConversionHelper()

    init {
        val environmentUrls = EnvironmentUrls()

        internalService = ForceVoidTransactionServiceInternal(
                deviceInformation,
                providerOptions,
                deviceInformation,
                environmentUrls,
                providerOptions
        )
    }

    fun start(transactionId: String, status: TransactionStatusDetailsCodes, listener: ForceVoidTransactionSuccessFailureListener<Transaction>) {
        if (!isTransactionStatusValid(status)) {
            listener.onFailure(DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY,
                    "Transaction has an invalid status for void! Expected any of $validStatusCodes but got $status"))
            return
        }
        val httpListener = object : HttpServiceListener<BackendTransactionInBodyServicesResponseDTO> {
            override fun onHTTPServiceSuccess(service: HttpService, response: BackendTransactionInBodyServicesResponseDTO) {
                // Only the data part of the response is turned into a Transaction.
                val resultTransaction = dtoConversionHelper.createTransactionFromBackendTransactionDTO(response.data)
                listener.onSuccess(resultTransaction)
            }

            override fun onHTTPServiceFailure(service: HttpService, error: MposError) {
                listener.onFailure(error)
            }
        }
        // This is set before the request is posted, so the result reaches this start call's
        // listener.
        internalService.setHttpServiceListener(httpListener)

        val endPoint = String.format(ENDPOINT_TEMPLATE, transactionId)
        internalService.setEndPoint(endPoint)

        val dto = ForceVoidPayloadDTO(status)
        internalService.postRequest(dto, BackendTransactionInBodyServicesResponseDTO::class.java)
    }

    private fun isTransactionStatusValid(status: TransactionStatusDetailsCodes): Boolean {
        return validStatusCodes.contains(status)
    }
}
