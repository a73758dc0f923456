/*
 * Pushes consent settings into the LevelPlay SDK. setupConsentBeforeInit sends the consent
 * resolver's result plus do-not-sell, child-directed and device-ID opt-out metadata, while
 * updateConsentAfterInit only refreshes the resolver's result. The last consent value is cached,
 * so LevelPlay.setConsent is called only when it changes. Null inputs are skipped, which leaves
 * LevelPlay's existing setting unchanged.
 */
package com.drabenex.xmediator.mediation.levelplay.utils

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ironsource.Consent
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.unity3d.mediation.LevelPlay
import com.x3mads.android.xmediator.core.api.ConsentUtils

internal object LevelPlayConsentUtils {
    /**
     * Holds the last value passed to setHasUserConsent; it is null both before any call and after
     * the resolver returned null.
     */
    private var hasUserConsent: Boolean? = null

    internal fun setupConsentBeforeInit(consent: Consent) {
        updateWithConsentResolver()
        setDoNotSell(consent.doNotSell)
        setIsChildDirected(consent.isChildDirected)
        setIsDeviceIdOptOut(consent.isChildDirected)
    }

    internal fun updateConsentAfterInit() {
        updateWithConsentResolver()
    }

    private fun updateWithConsentResolver() {
        val vendor = Consent.acVendorId
        // Without a vendor ID, the cached value is neither read nor changed.
        if (vendor == null) {
            XMediatorLogger.debug(Category.levelPlay) {
                "acVendorId is null. Not setting hasUserConsent"
            }
        } else {
            val resultMessage = StringBuilder()
            val newHasUserConsent = ConsentUtils.hasAcConsent(vendor)

            // This compares nullable Booleans. A first result of null equals the initial null, so
            // nothing is sent, while true after false is sent.
            if (newHasUserConsent == hasUserConsent)
                resultMessage.append("Skipping setHasUserConsent because it has not changed")
            else {
                resultMessage.append("Setting setHasUserConsent of vendorId: $vendor")
                resultMessage.append(" with value: $newHasUserConsent")
                setHasUserConsent(newHasUserConsent)
            }
            XMediatorLogger.debug(Category.levelPlay) { resultMessage.toString() }
        }
    }

    private fun setHasUserConsent(hasUserConsent: Boolean?) {
        this.hasUserConsent = hasUserConsent
        // A null result is still cached, so a later null is skipped, but LevelPlay keeps whatever
        // consent it had before.
        hasUserConsent?.let {
            LevelPlay.setConsent(it)
        }
    }

    private fun setDoNotSell(doNotSell: Boolean?) {
        doNotSell?.let {
            XMediatorLogger.debug(Category.levelPlay) { "Setting doNotSell: $it" }
            // Metadata values are strings, so the Boolean is written as "true" or "false".
            LevelPlay.setMetaData("do_not_sell", if (it) "true" else "false")
        }
    }

    private fun setIsChildDirected(isChildDirected: Boolean?) {
        isChildDirected?.let {
            XMediatorLogger.debug(Category.levelPlay) { "Setting isChildDirected: $it" }
            LevelPlay.setMetaData("is_child_directed", if (it) "true" else "false")
        }
    }

    private fun setIsDeviceIdOptOut(isChildDirected: Boolean?) {
        isChildDirected?.let {
            XMediatorLogger.debug(Category.levelPlay) { "Setting isDeviceIdOptOut: $it" }
            LevelPlay.setMetaData("is_deviceid_optout", if (it) "true" else "false")
        }
    }
}
