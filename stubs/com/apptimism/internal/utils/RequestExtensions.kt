// Stand-in for the Apptimism SDK (an ad service): only the members the MAX adapter calls. Loads
// answer on the main looper: they fill for a non-blank instance name and fail for a blank one.
package com.apptimism.internal.utils

import com.apptimism.ads.AdRequest
import com.apptimism.internal.ads.AdSystem

fun AdRequest.Builder.setInstanceName(instanceName: String) {
    values["instanceName"] = instanceName
}

var AdRequest.Builder.mediationNetwork: AdSystem?
    get() = values["mediationNetwork"] as AdSystem?
    set(value) { values["mediationNetwork"] = value }

var AdRequest.Builder.bidResponse: String?
    get() = values["bidResponse"] as String?
    set(value) { values["bidResponse"] = value }

var AdRequest.Builder.bidExpirationMillis: Long?
    get() = values["bidExpirationMillis"] as Long?
    set(value) { values["bidExpirationMillis"] = value }

/** Made for each request when it is built. */
val AdRequest.auctionId: String get() = values.getValue("auctionId") as String
