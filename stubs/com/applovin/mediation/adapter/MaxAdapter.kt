// Stand-in for AppLovin MAX (the host program that loads custom network adapters): only the types
// and members the Apptimism adapter uses.
package com.applovin.mediation.adapter

import android.app.Activity
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters

interface MaxAdapter {
    /**
     * Unlike AppLovin MAX, which also defines INITIALIZED_UNKNOWN and DOES_NOT_APPLY, this stub
     * offers only these four statuses.
     */
    enum class InitializationStatus { NOT_INITIALIZED, INITIALIZING, INITIALIZED_SUCCESS, INITIALIZED_FAILURE }

    interface OnCompletionListener {
        fun onCompletion(status: InitializationStatus, errorMessage: String?)
    }

    fun getAdapterVersion(): String
    fun getSdkVersion(): String
    fun initialize(initializationParameters: MaxAdapterInitializationParameters?, activity: Activity?, completionListener: OnCompletionListener?)
    fun shouldInitializeOnUiThread(): Boolean?
    fun onDestroy()
}

interface MaxInterstitialAdapter {
    fun loadInterstitialAd(parameters: MaxAdapterResponseParameters?, activity: Activity?, listener: MaxInterstitialAdapterListener?)
    fun showInterstitialAd(parameters: MaxAdapterResponseParameters?, activity: Activity?, listener: MaxInterstitialAdapterListener?)
}

interface MaxRewardedAdapter {
    fun loadRewardedAd(parameters: MaxAdapterResponseParameters?, activity: Activity?, listener: MaxRewardedAdapterListener?)
    fun showRewardedAd(parameters: MaxAdapterResponseParameters?, activity: Activity?, listener: MaxRewardedAdapterListener?)
}

interface MaxAdViewAdapter {
    fun loadAdViewAd(parameters: MaxAdapterResponseParameters?, format: MaxAdFormat?, activity: Activity?, listener: MaxAdViewAdapterListener?)
}

data class MaxAdapterError(val code: Int, val message: String) {
    companion object {
        @JvmField val NO_FILL = MaxAdapterError(204, "No fill")
        @JvmField val NO_CONNECTION = MaxAdapterError(-5001, "No connection")
        @JvmField val TIMEOUT = MaxAdapterError(-5002, "Timeout")
        @JvmField val INVALID_CONFIGURATION = MaxAdapterError(-5003, "Invalid configuration")
        @JvmField val INTERNAL_ERROR = MaxAdapterError(-5004, "Internal error")
        @JvmField val NOT_INITIALIZED = MaxAdapterError(-5005, "Not initialized")
        @JvmField val AD_NOT_READY = MaxAdapterError(-5006, "Ad not ready")
        @JvmField val AD_EXPIRED = MaxAdapterError(-5007, "Ad expired")
        @JvmField val MISSING_ACTIVITY = MaxAdapterError(-5008, "Missing activity")
    }
}
