/*
 * Parses the raw mediation parameter map into typed Yandex settings, reading every key leniently.
 * verbose is true only when the value's string form equals "true" ignoring case, so a missing key
 * gives false. The other fields are null when their key is absent or holds another type, and
 * locationConsent is always null.
 */
package com.drabenex.xmediator.mediation.yandex

internal class YandexParamsModel(
    val verbose: Boolean,
    val acVendorId: Int?,
    val ageRestrictedUser: Boolean?,
    val locationConsent: Boolean?,
    val adUnitId: String?,
    val signalData: String?
) {
    companion object {
        private const val KEY_VERBOSE = "verbose"
        private const val KEY_AC_VENDOR_ID = "ac_vendor_id"
        private const val KEY_AGE_RESTRICTED_USER = "com_x3mads_xmediator_is_child_directed"
        private const val KEY_AD_UNIT_ID = "ad_unit_id"
        private const val KEY_SIGNAL_DATA = "signaldata"

        fun createFrom(params: Map<String, Any?>): YandexParamsModel {
            return YandexParamsModel(
                verbose = params[KEY_VERBOSE].toString().toBoolean(),
                acVendorId = getVendorId(params),
                ageRestrictedUser = params[KEY_AGE_RESTRICTED_USER] as? Boolean,
                locationConsent = null,
                adUnitId = params[KEY_AD_UNIT_ID] as? String,
                signalData = params[KEY_SIGNAL_DATA] as? String
            )
        }

        private fun getVendorId(params: Map<String, Any?>): Int? {
            // The vendor id must arrive as a string: "42" gives 42, while "abc" or an Int value
            // gives null.
            return (params[KEY_AC_VENDOR_ID] as? String)?.toIntOrNull()
        }
    }
}
