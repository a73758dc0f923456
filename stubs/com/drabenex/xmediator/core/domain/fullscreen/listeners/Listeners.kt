// Stand-in for the mediation core (the host program that loads the networks): only what the
// adapters use, shaped from their calls.
package com.drabenex.xmediator.core.domain.fullscreen.listeners

import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError

data class AdapterLoadInfo(
    val creativeId: String? = null,
    val network: String? = null,
    val extras: Map<String, Any?> = emptyMap(),
)

/** What a network tells of one impression: its revenue and where it came from. */
data class AdapterImpressionInfo(
    val revenue: Double? = null,
    val network: String? = null,
    val extras: Map<String, Any?> = emptyMap(),
)

interface LoadableListener {
    fun onLoaded(loadInfo: AdapterLoadInfo = AdapterLoadInfo())
    fun onFailedToLoad(error: AdapterLoadError)
}

interface AdapterShowListener {
    fun onShowed()
    fun onClicked()
    fun onDismissed()
    fun onFailedToShow(error: AdapterShowError)
    fun onNetworkImpression()
    fun onNetworkImpression(impressionInfo: AdapterImpressionInfo)
}

class AdapterExpirationInfo

interface AdapterExpirationListener {
    fun onExpired(info: AdapterExpirationInfo)
}
