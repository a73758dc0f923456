// Stand-in for the mediation core (the host program that loads the networks): only what the
// adapters use, shaped from their calls.
package com.drabenex.xmediator.core.domain.prebid.adapters

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

interface ServerBidderAdapter {
    /** The token the host sends to the auction server; null when the network gives none. */
    suspend fun getBidderToken(): String? = null
}

interface ServerBidderNetwork {
    fun createInterstitialServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter>
    fun createVideoServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter>
    fun createBannerServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter>
}
