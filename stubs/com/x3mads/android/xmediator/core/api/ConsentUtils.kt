// Stand-in for the mediation core (the host program that loads the networks): only what the
// adapters use, shaped from their calls.
package com.x3mads.android.xmediator.core.api

import android.app.ActivityThread
import android.preference.PreferenceManager

object ConsentUtils {
    private const val ADDITIONAL_CONSENT_KEY = "IABTCF_AddtlConsent"

    /**
     * Reads the IAB additional-consent string ("1~1.35.41") from the app's default shared
     * preferences: true when vendorId is among the consented ids, false when not, null without a
     * string.
     */
    fun hasAcConsent(vendorId: Int): Boolean? {
        val application = ActivityThread.currentApplication() ?: return null
        @Suppress("DEPRECATION")
        val consent = PreferenceManager.getDefaultSharedPreferences(application)
            .getString(ADDITIONAL_CONSENT_KEY, null) ?: return null
        return vendorId.toString() in consent.substringAfter('~').substringBefore('~').split('.')
    }
}
