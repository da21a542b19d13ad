/*
 * A callback pair through which the force-void service reports its result or its error.
 */
package io.mpos.shared.network.services

import io.mpos.errors.MposError

interface ForceVoidTransactionSuccessFailureListener<T> {

    fun onSuccess(value: T)
    fun onFailure(error: MposError)
}
