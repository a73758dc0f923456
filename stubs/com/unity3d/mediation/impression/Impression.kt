// Stand-in for the LevelPlay SDK (an ad service): only the members the adapters call, with plain
// behaviour: loads fill for a non-blank ad unit id and fail for a blank one.
package com.unity3d.mediation.impression

data class LevelPlayImpressionData(
    val auctionId: String?,
    val adFormat: String?,
    val adUnitId: String?,
    val adNetwork: String?,
    val revenue: Double?,
)

interface LevelPlayImpressionDataListener {
    fun onImpressionSuccess(impressionData: LevelPlayImpressionData)
}
