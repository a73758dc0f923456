/*
 * Converts LevelPlay ad info and sizes into what the host expects: eCPM from revenue, load-info
 * extras, validity checks, impression info and a LevelPlay banner size. The newer LevelPlayAdInfo
 * and the older AdInfo types each get their own versions.
 */
package com.drabenex.xmediator.mediation.levelplay

import android.content.Context
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterImpressionInfo
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAd
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayAdSize
import com.unity3d.mediation.impression.LevelPlayImpressionData

private const val KEY_ECPM = "ecpm"

/** LevelPlay reports revenue per impression; the eCPM is per thousand. */
internal fun LevelPlayAdInfo.getEcpm(): Double? = revenue?.times(1000)

internal val AdInfo.ecpm: Double? get() = revenue?.times(1000)

/** The eCPM as load-info extras; none without one. */
internal fun Double?.toExtrasMap(): Map<String, Any?> = if (this == null) emptyMap() else mapOf(KEY_ECPM to this)

/** An ad without auction id or network can't be told apart or matched to its impression. */
internal fun LevelPlayAdInfo.isInvalid(): Boolean = auctionId.isBlank() || adNetwork.isBlank()

/**
 * AdInfo's fields may be null, so null counts as blank here.
 */
internal fun AdInfo.isInvalid(): Boolean = auctionId.isNullOrBlank() || adNetwork.isNullOrBlank()

internal fun LevelPlayImpressionData.toAdapterImpressionInfo(): AdapterImpressionInfo =
    AdapterImpressionInfo(revenue = revenue, network = adNetwork)

/** Null when the ad tells no revenue, so the plain impression is reported instead. */
internal fun AdInfo.toAdapterImpressionInfo(): AdapterImpressionInfo? =
    revenue?.let { AdapterImpressionInfo(revenue = it, network = adNetwork) }

/** Standard sizes map to LevelPlay's; any other width gets an adaptive size, null for none. */
internal fun BannerSize.toLevelPlayAdSize(context: Context): LevelPlayAdSize? =
    listOf(LevelPlayAdSize.BANNER, LevelPlayAdSize.LARGE, LevelPlayAdSize.MEDIUM_RECTANGLE, LevelPlayAdSize.LEADERBOARD)
        .firstOrNull { it.width == width && it.height == height }
        ?: LevelPlayAdSize.createAdaptiveAdSize(context, width)

/**
 * A one-line summary for logs, in which the icon appears only as present or absent.
 */
internal fun LevelPlayNativeAd.x3mDescription(): String =
    "{ title: $title, body: $body, advertiser: $advertiser, callToAction: $callToAction, hasIcon: ${icon != null} }"
