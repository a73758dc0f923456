// Stand-in for the InMobi SDK (an ad service): only the members the adapters call, with plain
// behaviour: plain loads fill, bid-response loads fill from their payload and fail for an empty one.
package com.inmobi.sdk

import android.content.Context
import org.json.JSONObject

interface SdkInitializationListener {
    /** A null error means the SDK started. */
    fun onInitializationComplete(sdkError: Error?)
}

object InMobiSdk {
    const val IM_GDPR_CONSENT_AVAILABLE = "gdpr_consent_available"
    const val IM_GDPR_CONSENT_GDPR_APPLIES = "gdpr"

    enum class LogLevel { NONE, ERROR, DEBUG }

    var logLevel = LogLevel.NONE
        private set
    /** The consent object last handed in, by init or by a GDPR update. */
    var consent: JSONObject? = null
        private set
    var isAgeRestricted: Boolean? = null
        private set
    var isInitialized = false
        private set

    fun setLogLevel(level: LogLevel) {
        logLevel = level
    }

    /** Fails for a blank account id. */
    fun init(context: Context, accountId: String, consentObject: JSONObject?, listener: SdkInitializationListener) {
        consent = consentObject
        // Only a blank id fails, and the listener runs before init returns; the InMobi SDK
        // completes initialisation asynchronously and calls back later.
        if (accountId.isBlank()) return listener.onInitializationComplete(Error("Account id is blank"))
        isInitialized = true
        listener.onInitializationComplete(null)
    }

    fun updateGDPRConsent(consentObject: JSONObject) {
        consent = consentObject
    }

    fun setIsAgeRestricted(ageRestricted: Boolean) {
        isAgeRestricted = ageRestricted
    }
}
