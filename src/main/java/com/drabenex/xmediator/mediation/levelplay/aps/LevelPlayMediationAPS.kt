/*
 * Keeps at most one pending APS response per slot id in a thread-safe map until a LevelPlay load
 * claims it. Each public setter wraps the response in a new JSONObject keyed by the ad format's
 * string form. setLevelPlayAPSNetworkDataFor removes that entry and hands it to LevelPlay under
 * the network name "APS", so each stored response is used by at most one load. A null slot id, or
 * a slot with nothing stored, sends nothing to LevelPlay.
 */
package com.drabenex.xmediator.mediation.levelplay.aps

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.unity3d.mediation.LevelPlay
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException
import org.json.JSONObject

object LevelPlayMediationAPS {

    private val responses = ConcurrentHashMap<String, JSONObject>() // slotId to response

    @Throws(JSONException::class)
    @JvmStatic
    fun setBannerResponse(slotId: String, response: JSONObject) {
        setResponse(slotId, LevelPlay.AdFormat.BANNER to response)
    }

    @Throws(JSONException::class)
    @JvmStatic
    fun setInterstitialResponse(slotId: String, response: JSONObject) {
        setResponse(slotId, LevelPlay.AdFormat.INTERSTITIAL to response)
    }

    @Throws(JSONException::class)
    @JvmStatic
    fun setRewardedResponse(slotId: String, response: JSONObject) {
        setResponse(slotId, LevelPlay.AdFormat.REWARDED to response)
    }

    @Throws(JSONException::class)
    private fun setResponse(slotId: String, response: Pair<LevelPlay.AdFormat, JSONObject>) {
        XMediatorLogger.info(Category.levelPlay) { "APS ${if (responses[slotId] == null) "adding" else "replacing"} response for slotId $slotId" }
        // The whole entry is replaced, not merged: a banner response followed by an interstitial
        // response for the same slot leaves only the interstitial one.
        responses[slotId] = JSONObject().apply {
            put(response.first.toString(), response.second)
        }
    }

    private fun popResponseFor(slotId: String?): JSONObject? {
        slotId ?: return null
        // Removing rather than reading makes the response single-use, so a later load for the same
        // slot gets nothing unless a setter runs again.
        return responses.remove(slotId)
    }

    internal fun setLevelPlayAPSNetworkDataFor(slotId: String?) {
        popResponseFor(slotId)?.let {
            XMediatorLogger.info(Category.levelPlay) { "APS setting params for slotId $slotId" }
            LevelPlay.setNetworkData("APS", it)
        }
    }

}
