// Stand-in for the LevelPlay SDK's native-ad classes (an ad service): only the members the adapter
// calls; a load fills unless its placement name is blank, and views registered report the impression.
package com.ironsource.mediationsdk.adunit.adapter.utility

/** Revenue is per impression, in USD. */
data class AdInfo(val auctionId: String?, val adUnit: String?, val adNetwork: String?, val revenue: Double?)
