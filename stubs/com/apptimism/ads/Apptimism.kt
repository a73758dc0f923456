// Stand-in for the Apptimism SDK (an ad service): only the members the MAX adapter calls. Loads
// answer on the main looper: they fill for a non-blank instance name and fail for a blank one.
package com.apptimism.ads

import android.app.ActivityThread
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

/** The SDK. It is initialized for the running application, as on a device for its process. */
object Apptimism {
    const val SDK_VERSION = "1.0.0-standin"
    private var initializedFor: Application? = null
    /** Privacy values handed in so far: "user_consent", "age_restricted", "do_not_sell". */
    val privacy = mutableMapOf<String, Boolean>()
    var appId: String? = null
        private set

    val isInitialized: Boolean get() = initializedFor != null && initializedFor === ActivityThread.currentApplication()

    fun initialize(context: Context, appId: String) {
        require(appId.isNotBlank()) { "App id is blank" }
        this.appId = appId
        initializedFor = context.applicationContext as? Application
    }

    fun setUserConsent(consent: Boolean) { privacy["user_consent"] = consent }
    fun setAgeRestricted(restricted: Boolean) { privacy["age_restricted"] = restricted }
    fun setDoNotSell(doNotSell: Boolean) { privacy["do_not_sell"] = doNotSell }

    /** Answers a load on the main looper: the fill for a non-blank instance name, else the error. */
    internal fun <T> fill(values: Map<String, Any?>, create: () -> T, onLoaded: (T) -> Unit, onFailed: (AptError) -> Unit) {
        val error = when {
            !isInitialized -> AptError(AptError.Code.NOT_INITIALIZED, "SDK is not initialized")
            (values["instanceName"] as? String).isNullOrBlank() -> AptError(AptError.Code.INVALID_REQUEST, "Instance name is blank")
            else -> null
        }
        Handler(Looper.getMainLooper()).post { if (error == null) onLoaded(create()) else onFailed(error) }
    }
}

class AptError(val code: Code, message: String) : Exception(message) {
    enum class Code { NOT_INITIALIZED, INVALID_REQUEST, NO_FILL, NETWORK_ERROR, TIMEOUT, AD_EXPIRED, AD_ALREADY_SHOWN, DISPLAY_FAILED }
}

class AdRequest private constructor(val adUnitId: String?, val values: Map<String, Any?>) {
    class Builder {
        private var adUnitId: String? = null
        val values = mutableMapOf<String, Any?>()
        fun setAdUnitId(adUnitId: String?) { this.adUnitId = adUnitId }
        internal fun build() = AdRequest(adUnitId, values + ("auctionId" to UUID.randomUUID().toString()))
    }

    companion object {
        operator fun invoke(block: Builder.() -> Unit): AdRequest = Builder().apply(block).build()
    }
}
