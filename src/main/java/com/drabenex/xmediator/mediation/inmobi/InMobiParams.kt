/*
 * Turns the host's raw maps into typed InMobi parameters, returning InvalidConfiguration instead
 * of an object when a required value is missing or unreadable. Only the required value can fail;
 * optional ones fall back to false or null.
 */
package com.drabenex.xmediator.mediation.inmobi

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/** What InMobi's init needs: the SDK key (required) and whether the SDK logs verbosely. */
internal data class InMobiInitParams(val sdkKey: String, val verbose: Boolean) {
    companion object {
        private const val KEY_SDK_KEY = "sdk_key"
        private const val KEY_VERBOSE = "verbose"

        fun createFrom(params: Map<String, Any?>): Either<AdapterLoadError, InMobiInitParams> {
            val sdkKey = params[KEY_SDK_KEY] as? String ?: return error(AdapterLoadError.InvalidConfiguration)
            // verbose goes through toString, so Boolean true and "TRUE" both give true, while a
            // missing key becomes "null" and so false.
            return success(InMobiInitParams(sdkKey, params[KEY_VERBOSE].toString().toBoolean()))
        }
    }
}

/**
 * What one InMobi ad needs: the placement id, a number as the SDK's banner and interstitial take
 * it, and an optional bid response.
 */
data class InMobiLoadParams(val placementId: Long, val bidResponse: String?) {
    companion object {
        private const val KEY_PLACEMENT_ID = "placement_id"
        private const val KEY_BID_RESPONSE = "bid_response"

        fun createFrom(params: Map<String, Any?>): Either<AdapterLoadError, InMobiLoadParams> {
            // Only a digit String counts. "1001" gives 1001, while a numeric value, non-digits or
            // a number past Long's range give InvalidConfiguration.
            val placementId = (params[KEY_PLACEMENT_ID] as? String)?.toLongOrNull()
                ?: return error(AdapterLoadError.InvalidConfiguration)
            // A bid response that isn't a String is dropped as null.
            return success(InMobiLoadParams(placementId, params[KEY_BID_RESPONSE] as? String))
        }
    }
}
