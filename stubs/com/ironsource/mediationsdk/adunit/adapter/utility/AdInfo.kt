// Stand-in for the LevelPlay SDK's native-ad info (an ad service): only the members the adapter reads.
package com.ironsource.mediationsdk.adunit.adapter.utility

/** Revenue is per impression, in USD. */
data class AdInfo(val auctionId: String?, val adNetwork: String?, val revenue: Double?)
