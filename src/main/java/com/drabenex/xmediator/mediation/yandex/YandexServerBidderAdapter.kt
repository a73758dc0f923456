/*
 * Turns Yandex's callback-based bidder token loader into one suspending call. getBidderToken
 * suspends until one of the two listener callbacks resumes it with the token or null.
 */
package com.drabenex.xmediator.mediation.yandex

import android.content.Context
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.wrapCallback
import com.yandex.mobile.ads.common.BidderTokenLoadListener
import com.yandex.mobile.ads.common.BidderTokenLoader
import com.yandex.mobile.ads.common.BidderTokenRequestConfiguration

/**
 * Loads the bidder token the host sends to the auction, for the ad type of its configuration. A
 * token that fails to load gives null.
 */
internal class YandexServerBidderAdapter(
    private val context: Context,
    private val requestConfiguration: BidderTokenRequestConfiguration
) : ServerBidderAdapter {

    /**
     * A new BidderTokenLoader is made on each call, with the context and configuration given at
     * construction.
     */
    override suspend fun getBidderToken(): String? = wrapCallback { continuation ->
        BidderTokenLoader(context).loadBidderToken(requestConfiguration, object : BidderTokenLoadListener {
            override fun onBidderTokenLoaded(bidderToken: String) {
                XMediatorLogger.debug(Category.yandex) { "Bidder token loaded" }
                continuation.resume(bidderToken)
            }

            override fun onBidderTokenFailedToLoad(failureReason: String) {
                XMediatorLogger.warning(Category.yandex) { "Bidder token failed to load: $failureReason" }
                // The failure reason is only logged; the caller sees null, the same as having no
                // token.
                continuation.resume(null)
            }
        })
    }
}
