/*
 * Subscribes once to LevelPlay's impression stream and passes banner impressions to
 * LevelPlayBannerHandler, which finds the adapter by auction id. Every other format is ignored
 * here.
 */
package com.drabenex.xmediator.mediation.levelplay

import com.drabenex.xmediator.mediation.levelplay.banner.LevelPlayBannerHandler
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Listens to every LevelPlay impression, once registered, and routes banner impressions to the
 * banner adapter registered for their auction id. Full-screen adapters listen for their own.
 */
internal object LevelPlayImpressionDataHandler : LevelPlayImpressionDataListener {
    private val registered = AtomicBoolean(false)

    fun register() {
        // compareAndSet lets only the first call add the listener, even when calls race, so no
        // impression is delivered twice.
        if (registered.compareAndSet(false, true)) LevelPlay.addImpressionDataListener(this)
    }

    override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
        // The format must equal banner exactly, case included.
        if (impressionData.adFormat == "banner") LevelPlayBannerHandler.onImpression(impressionData)
    }
}
