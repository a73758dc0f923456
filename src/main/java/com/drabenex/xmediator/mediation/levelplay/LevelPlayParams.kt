/*
 * Turns the host's raw maps into LevelPlay's init and load parameters. Each createFrom fails with
 * InvalidConfiguration only when its required String is missing. An optional value of the wrong
 * type falls back to null or false rather than failing. Init parsing also runs Consent.createFrom,
 * which resets the shared vendor id.
 */
package com.drabenex.xmediator.mediation.levelplay

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.mediation.ironsource.Consent

private const val KEY_USER_CUSTOM_PROPERTIES = "user_custom_properties"

/** Custom properties become string pairs; anything but a map gives null. */
private fun Map<String, Any?>.userCustomProperties(): Map<String, String>? =
    (this[KEY_USER_CUSTOM_PROPERTIES] as? Map<*, *>)?.entries?.associate { (key, value) -> key.toString() to value.toString() }

/** What LevelPlay's init needs. Only the app key is required. */
data class LevelPlayInitParams(
    val appKey: String,
    val userId: String?,
    val consent: Consent,
    val adaptersCanBeDisabled: Boolean,
    val adaptersDisabled: Set<String>?,
    val enableTestSuite: Boolean,
    val userCustomProperties: Map<String, String>?,
) {
    companion object {
        private const val KEY_APP_KEY = "app_key"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_ADAPTERS_CAN_BE_DISABLED = "adapters_can_be_disabled"
        private const val KEY_ADAPTERS_DISABLED = "adapters_disabled"
        private const val KEY_ENABLE_TEST_SUITE = "enable_test_suite"

        fun createFrom(params: Map<String, Any?>): Either<AdapterLoadError, LevelPlayInitParams> {
            val appKey = params[KEY_APP_KEY] as? String ?: return error(AdapterLoadError.InvalidConfiguration)
            return success(
                LevelPlayInitParams(
                    appKey = appKey,
                    userId = params[KEY_USER_ID] as? String,
                    consent = Consent.createFrom(params),
                    adaptersCanBeDisabled = params[KEY_ADAPTERS_CAN_BE_DISABLED] == true,
                    adaptersDisabled = (params[KEY_ADAPTERS_DISABLED] as? Collection<*>)?.map { it.toString() }?.toSet(),
                    enableTestSuite = params[KEY_ENABLE_TEST_SUITE] == true,
                    userCustomProperties = params.userCustomProperties(),
                )
            )
        }
    }
}

/** What one LevelPlay ad needs. Only the ad unit id is required. */
data class LevelPlayLoadParams(
    val adUnitId: String,
    val priceFloor: Double?,
    val apsSlotId: String?,
    val adSpace: String?,
    val enableAutorefresh: Boolean,
    val userCustomProperties: Map<String, String>?,
) {
    companion object {
        private const val KEY_AD_UNIT_ID = "ad_unit_id"
        private const val KEY_PRICE_FLOOR = "price_floor"
        private const val KEY_APS_SLOT_ID = "aps_slot_id"
        private const val KEY_AD_SPACE = "ad_space"
        private const val KEY_ENABLE_AUTOREFRESH = "enable_autorefresh"

        fun createFrom(params: Map<String, Any?>): Either<AdapterLoadError, LevelPlayLoadParams> {
            val adUnitId = params[KEY_AD_UNIT_ID] as? String ?: return error(AdapterLoadError.InvalidConfiguration)
            return success(
                LevelPlayLoadParams(
                    adUnitId = adUnitId,
                    priceFloor = params[KEY_PRICE_FLOOR]?.toString()?.toDoubleOrNull(),
                    apsSlotId = params[KEY_APS_SLOT_ID] as? String,
                    adSpace = params[KEY_AD_SPACE] as? String,
                    enableAutorefresh = params[KEY_ENABLE_AUTOREFRESH] == true,
                    userCustomProperties = params.userCustomProperties(),
                )
            )
        }
    }
}
