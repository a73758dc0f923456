// Stand-in for the mediation core (the host program that loads the networks): only what the
// adapters use, shaped from their calls.
package com.drabenex.xmediator.core.domain.banner

import android.view.View
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener

/** Width and height in dp. */
data class BannerSize(val width: Int, val height: Int)

interface BannerAdapter {
    var view: View?
    var networkImpressionAware: Boolean
    var loadListener: LoadableListener?
    var showListener: AdapterShowListener?
    fun load()
    fun destroy()
}
