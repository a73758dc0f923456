/*
 * Keeps every Apptimism call behind one object: SDK version, logging, initialization and its state
 * pass straight through, while privacy flags from MAX are copied one by one and only when present.
 */
package com.elneren.adapters.custom.apptimism

import android.content.Context
import android.util.Log
import com.applovin.mediation.adapter.parameters.MaxAdapterParameters
import com.apptimism.ads.Apptimism

/** The adapter's one way to the Apptimism SDK. */
internal object ApptimismCenter {

    fun getSdkVersion(): String = Apptimism.SDK_VERSION

    fun log(tag: String, message: String, throwable: Throwable? = null) {
        // A throwable raises the entry from debug to warning level and attaches its stack trace.
        if (throwable == null) Log.d(tag, message) else Log.w(tag, message, throwable)
    }

    /** Hands MAX's privacy values to the SDK; one MAX leaves unset stays as the SDK has it. */
    fun updateUserPrivacySettings(parameters: MaxAdapterParameters?) {
        parameters?.hasUserConsent?.let(Apptimism::setUserConsent)
        parameters?.isAgeRestrictedUser?.let(Apptimism::setAgeRestricted)
        parameters?.isDoNotSell?.let(Apptimism::setDoNotSell)
    }

    fun initialize(context: Context, appId: String) = Apptimism.initialize(context, appId)

    fun isInitialized(): Boolean = Apptimism.isInitialized
}
