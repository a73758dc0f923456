/*
 * Parses the host's privacy settings for the ironSource SDK into a Consent. As a side effect, it
 * stores the vendor id where every user of that SDK can read it.
 */
package com.drabenex.xmediator.mediation.ironsource

/**
 * Privacy flags for the ironSource SDK. A null flag leaves the SDK's own default. The additional
 * consent vendor id is shared by every network on that SDK, so it lives in the companion.
 */
data class Consent(val doNotSell: Boolean?, val isChildDirected: Boolean?) {
    companion object {
        private const val KEY_DO_NOT_SELL = "com_x3mads_xmediator_do_not_sell"
        private const val KEY_IS_CHILD_DIRECTED = "com_x3mads_xmediator_is_child_directed"
        private const val KEY_AC_VENDOR_ID = "ac_vendor_id"

        /**
         * Volatile, so a value written while one network parses its params is seen on other
         * threads.
         */
        @Volatile
        var acVendorId: Int? = null

        /** Flags are read only as real Booleans; the vendor id only from a digit string. */
        fun createFrom(params: Map<String, Any?>): Consent {
            // Written on every call, so params without a readable id reset it to null. "42" gives
            // 42, while the number 42 or "abc" gives null.
            acVendorId = (params[KEY_AC_VENDOR_ID] as? String)?.toIntOrNull()
            return Consent(params[KEY_DO_NOT_SELL] as? Boolean, params[KEY_IS_CHILD_DIRECTED] as? Boolean)
        }
    }
}
