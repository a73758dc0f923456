// Stand-in for the mediation core (the host program that loads the networks): only what the
// adapters use, shaped from their calls.
package com.drabenex.xmediator.core.domain.native_

import android.view.View
import com.drabenex.xmediator.core.api.NativeView
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError

enum class NativeComponent {
    TITLE_LABEL, BODY_LABEL, ADVERTISER_LABEL, ICON_IMAGE_VIEW, CALL_TO_ACTION_BUTTON, MEDIA_VIEW
}

/** The view to place on screen and the components the network filled in it. */
data class NativeAdapterView(val view: View, val components: Set<NativeComponent>)

interface NativeAdapter {
    var loadListener: LoadableListener?
    var showListener: AdapterShowListener?
    fun load()
    fun isReady(): Boolean
    suspend fun render(nativeView: NativeView, adSpace: String): Either<AdapterShowError, NativeAdapterView>
    fun destroy()
}
