/*
 * Holds switches copied from the init params. Only readFrom can change them, and each call
 * overwrites the last value; until the first call they stay false.
 */
package com.drabenex.xmediator.mediation.levelplay

import android.content.Context

/** Switches read once per init. */
internal object LevelPlayToggles {
    var enableIntegrationTestSuite: Boolean = false
        private set

    fun readFrom(initParams: LevelPlayInitParams, context: Context) {
        enableIntegrationTestSuite = initParams.enableTestSuite
    }
}
