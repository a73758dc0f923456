// Stand-in for the mediation core (the host program that loads the networks): only what the
// adapters use, shaped from their calls.
package com.drabenex.xmediator.core.domain.mediation.adapters

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterExpirationListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterProperty

abstract class InterstitialAdapter {
    var loadListener: LoadableListener? = null
    var showListener: AdapterShowListener? = null
    abstract val isReady: Boolean
    abstract fun onLoad()
    abstract fun onShowed(activity: Activity)
    abstract fun onDestroy()
}

interface ShowableFromAdSpace {
    fun onShowed(activity: Activity, adSpace: String)
}

interface AdapterLoadInfoProvider {
    /** Load info that changed since the last call, or Unchanged. */
    fun getUpdatedLoadInfo(): MediationAdapterProperty<AdapterLoadInfo>
}

interface Expirable {
    var expirationListener: AdapterExpirationListener?
}
