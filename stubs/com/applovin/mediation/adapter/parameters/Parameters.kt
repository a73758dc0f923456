// Stand-in for AppLovin MAX (the host program that loads custom network adapters): only the types
// and members the Apptimism adapter uses.
package com.applovin.mediation.adapter.parameters

import android.os.Bundle

/** Privacy values are null when the publisher set none. */
open class MaxAdapterParameters(
    val serverParameters: Bundle?,
    val hasUserConsent: Boolean? = null,
    val isAgeRestrictedUser: Boolean? = null,
    val isDoNotSell: Boolean? = null,
)

class MaxAdapterInitializationParameters(
    serverParameters: Bundle?,
    hasUserConsent: Boolean? = null,
    isAgeRestrictedUser: Boolean? = null,
    isDoNotSell: Boolean? = null,
) : MaxAdapterParameters(serverParameters, hasUserConsent, isAgeRestrictedUser, isDoNotSell)

class MaxAdapterResponseParameters(
    val adUnitId: String?,
    private val thirdPartyAdPlacementId: String?,
    val bidResponse: String? = null,
    val bidExpirationMillis: Long = -1,
    serverParameters: Bundle? = null,
) : MaxAdapterParameters(serverParameters) {
    fun getThirdPartyAdPlacementId(): String? = thirdPartyAdPlacementId
}
