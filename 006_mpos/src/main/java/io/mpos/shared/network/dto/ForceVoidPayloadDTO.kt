/*
 * Holds the status code sent as the body of a force-void request.
 */
package io.mpos.shared.network.dto

import io.mpos.transactions.TransactionStatusDetailsCodes

data class ForceVoidPayloadDTO(
        val reason: TransactionStatusDetailsCodes
)
