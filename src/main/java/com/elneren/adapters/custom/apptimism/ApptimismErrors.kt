/*
 * Maps each Apptimism error code one-to-one onto a MAX adapter error, so adapter callbacks can
 * report SDK failures in the mediation layer's terms.
 */
package com.elneren.adapters.custom.apptimism

import com.applovin.mediation.adapter.MaxAdapterError
import com.apptimism.ads.AptError

/** The MAX adapter error that matches an Apptimism error. */
internal fun AptError.toApplovinError(): MaxAdapterError = when (code) {
    AptError.Code.NOT_INITIALIZED -> MaxAdapterError.NOT_INITIALIZED
    AptError.Code.INVALID_REQUEST -> MaxAdapterError.INVALID_CONFIGURATION
    AptError.Code.NO_FILL -> MaxAdapterError.NO_FILL
    AptError.Code.NETWORK_ERROR -> MaxAdapterError.NO_CONNECTION
    AptError.Code.TIMEOUT -> MaxAdapterError.TIMEOUT
    AptError.Code.AD_EXPIRED -> MaxAdapterError.AD_EXPIRED
    // A second show of a spent ad is reported as not ready, and a failed display as an internal
    // error.
    AptError.Code.AD_ALREADY_SHOWN -> MaxAdapterError.AD_NOT_READY
    AptError.Code.DISPLAY_FAILED -> MaxAdapterError.INTERNAL_ERROR
}
