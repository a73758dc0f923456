// Stand-in for the InMobi SDK (an ad service): only the members the adapters call, with plain
// behaviour: plain loads fill, bid-response loads fill from their payload and fail for an empty one.
package com.inmobi.ads.listeners

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.InMobiInterstitial

abstract class BannerAdEventListener {
    open fun onAdLoadSucceeded(inMobiBanner: InMobiBanner, adMetaInfo: AdMetaInfo) {}
    open fun onAdLoadFailed(inMobiBanner: InMobiBanner, inMobiAdRequestStatus: InMobiAdRequestStatus) {}
    open fun onAdFetchSuccessful(inMobiBanner: InMobiBanner, adMetaInfo: AdMetaInfo) {}
    open fun onAdFetchFailed(inMobiBanner: InMobiBanner, inMobiAdRequestStatus: InMobiAdRequestStatus) {}
    open fun onRequestPayloadCreated(bytes: ByteArray?) {}
    open fun onRequestPayloadCreationFailed(inMobiAdRequestStatus: InMobiAdRequestStatus) {}
    open fun onAdClicked(inMobiBanner: InMobiBanner, map: Map<Any, Any>?) {}
    open fun onAdDisplayed(inMobiBanner: InMobiBanner) {}
    open fun onAdImpression(inMobiBanner: InMobiBanner) {}
    open fun onAdDismissed(inMobiBanner: InMobiBanner) {}
    open fun onUserLeftApplication(inMobiBanner: InMobiBanner) {}
    open fun onRewardsUnlocked(inMobiBanner: InMobiBanner, map: Map<Any, Any>?) {}
}

abstract class InterstitialAdEventListener {
    open fun onAdLoadSucceeded(ad: InMobiInterstitial, info: AdMetaInfo) {}
    open fun onAdLoadFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {}
    open fun onAdFetchSuccessful(ad: InMobiInterstitial, info: AdMetaInfo) {}
    open fun onAdFetchFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {}
    open fun onRequestPayloadCreated(payload: ByteArray?) {}
    open fun onRequestPayloadCreationFailed(status: InMobiAdRequestStatus) {}
    open fun onAdWillDisplay(ad: InMobiInterstitial) {}
    open fun onAdDisplayed(ad: InMobiInterstitial, info: AdMetaInfo) {}
    open fun onAdDisplayFailed(ad: InMobiInterstitial) {}
    open fun onAdImpression(ad: InMobiInterstitial) {}
    open fun onAdClicked(ad: InMobiInterstitial, params: MutableMap<Any, Any>?) {}
    open fun onAdDismissed(ad: InMobiInterstitial) {}
    open fun onUserLeftApplication(ad: InMobiInterstitial) {}
    open fun onRewardsUnlocked(ad: InMobiInterstitial, rewards: MutableMap<Any, Any>?) {}
}
