/*
 * Keeps a thread-safe map from auction id to banner adapter. Adapters register ids and unregister
 * themselves, and onImpression looks the adapter up.
 */
package com.drabenex.xmediator.mediation.levelplay.banner

import com.unity3d.mediation.impression.LevelPlayImpressionData
import java.util.concurrent.ConcurrentHashMap

/** Banner adapters by the auction ids of their loaded ads, so impressions reach the right one. */
internal object LevelPlayBannerHandler {
    private val adapters = ConcurrentHashMap<String, LevelPlayBannerAdapter>()

    fun registerForImpression(auctionId: String, adapter: LevelPlayBannerAdapter) {
        // A second adapter registered with the same auction id replaces the first.
        adapters[auctionId] = adapter
    }

    fun unregister(adapter: LevelPlayBannerAdapter) {
        // Removes every entry pointing at this exact instance, compared by identity, however many
        // auction ids it had.
        adapters.values.removeIf { it === adapter }
    }

    fun onImpression(impressionData: LevelPlayImpressionData) {
        // An impression with no auction id, or with one nobody registered, is dropped.
        impressionData.auctionId?.let(adapters::get)?.onAdImpression(impressionData)
    }
}
