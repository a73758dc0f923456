/*
 * Builds Yandex SDK request objects from a YandexParamsModel, tagging each one with the same fixed
 * map of mediation parameters. createAdRequestConfiguration requires an ad unit id and returns an
 * Either, so a missing id becomes an InvalidConfiguration load error instead of an exception.
 * createAdRequest does not need an ad unit id. Both attach bidding data only when signalData is
 * present. createBidderTokenRequestConfiguration builds a token request for the given ad type.
 */
package com.drabenex.xmediator.mediation.yandex

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdType
import com.yandex.mobile.ads.common.BidderTokenRequestConfiguration

internal class YandexRequestCreator {

    fun createAdRequestConfiguration(params: YandexParamsModel): Either<AdapterLoadError, AdRequestConfiguration> {
        val adUnitId = params.adUnitId
        if (adUnitId == null) {
            XMediatorLogger.warning(Category.yandex) { "Ad unit id is null" }
            // A null ad unit id ends here with the error side of the Either, and no configuration
            // is built.
            return AdapterLoadError.InvalidConfiguration.error()
        }
        XMediatorLogger.debug(Category.yandex) { "Creating ad request configuration with ad unit id: $adUnitId, signal data: ${params.signalData}" }

        val requestBuilder = AdRequestConfiguration.Builder(adUnitId)
            .setParameters(mediationParameters)

        params.signalData?.let {
            // Without signalData the configuration is built with no bidding data.
            requestBuilder.setBiddingData(it)
        }

        return requestBuilder.build().success()
    }

    fun createAdRequest(params: YandexParamsModel): AdRequest {
        XMediatorLogger.debug(Category.yandex) { "Creating ad request with ad unit id: ${params.adUnitId}, signal data: ${params.signalData}" }

        val requestBuilder = AdRequest.Builder()
            .setParameters(mediationParameters)

        params.signalData?.let {
            requestBuilder.setBiddingData(it)
        }

        return requestBuilder.build()
    }

    fun createBidderTokenRequestConfiguration(adType: AdType): BidderTokenRequestConfiguration {
        return BidderTokenRequestConfiguration.Builder(adType)
            .setParameters(mediationParameters)
            .build()
    }

    private companion object {
        /**
         * This map is attached to every request and token request built here; the network name is
         * lowercased when the companion object is initialized.
         */
        private val mediationParameters = mapOf(
            "adapter_version" to "7.18.5.0",
            "adapter_network_name" to "XMediator".lowercase(),
            "adapter_network_sdk_version" to "1.134.0",
        )
    }
}
