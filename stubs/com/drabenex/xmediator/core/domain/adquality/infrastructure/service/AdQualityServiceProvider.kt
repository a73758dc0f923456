// Stand-in for the mediation core (the host program that loads the networks): only what the
// adapters use, shaped from their calls.
package com.drabenex.xmediator.core.domain.adquality.infrastructure.service

import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdInfo
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitor
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdMonitorListener

fun interface AdQualityService {
    fun monitor(info: AdQualityAdInfo): AdQualityAdMonitor
}

object AdQualityServiceProvider {
    /** Without an AdQuality engine, ads pass through unwatched and may always be shown. */
    var service: AdQualityService = AdQualityService {
        object : AdQualityAdMonitor {
            override fun start(adListener: Any, monitorListener: AdQualityAdMonitorListener): Any = adListener
            override fun canShow(): Boolean = true
        }
    }
}
