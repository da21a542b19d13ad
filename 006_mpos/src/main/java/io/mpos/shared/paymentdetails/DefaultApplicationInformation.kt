/*
 * Holds an application's name and identifier, plus an optional index. The secondary constructor
 * leaves the index null, and getApplicationName returns appName.
 */
package io.mpos.shared.paymentdetails

import io.mpos.paymentdetails.ApplicationInformation

/**
 * Default implementation of an [ApplicationInformation]
 */
data class DefaultApplicationInformation(
    val index: Int?,
    val appName: String?,
    val applicationIdentifier: String?
) :
    ApplicationInformation {

    constructor(
        applicationName: String,
        applicationIdentifier: String
    ) : this(
        index = null,
        appName = applicationName,
        applicationIdentifier = applicationIdentifier
    )

    override fun getApplicationName(): String? {
        return appName
    }
}
