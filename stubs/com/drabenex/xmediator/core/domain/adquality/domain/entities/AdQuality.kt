// Stand-in for the mediation core (the host program that loads the networks): only what the
// adapters use, shaped from their calls.
package com.drabenex.xmediator.core.domain.adquality.domain.entities

import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType

enum class AdQualityMediation { LEVELPLAY }

data class AdQualityAdInfo(val ad: Any, val adUnitId: String, val adType: AdType, val mediation: AdQualityMediation)

interface AdQualityAdMonitorListener {
    fun onAdBlocked(ad: AdQualityAdInfo)
}

interface AdQualityAdMonitor {
    /** Returns the listener to register on the ad in place of adListener. */
    fun start(adListener: Any, monitorListener: AdQualityAdMonitorListener): Any

    fun canShow(): Boolean
}
