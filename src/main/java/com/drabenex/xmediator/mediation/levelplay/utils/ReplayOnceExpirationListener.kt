/*
 * Holds back an expiration until a listener is there. onExpired and the delegate setter share one
 * lock, so an expiration can't slip in between them.
 */
package com.drabenex.xmediator.mediation.levelplay.utils

import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterExpirationInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterExpirationListener

/**
 * Forwards expirations to a delegate that may be set at any time. One raised while no delegate is
 * set is kept and handed, once, to the next delegate set.
 */
internal class ReplayOnceExpirationListener : AdapterExpirationListener {
    private var pending: AdapterExpirationInfo? = null

    var delegate: AdapterExpirationListener? = null
        @Synchronized set(value) {
            field = value
            // Only the latest pending expiration is kept. For example, e1 then e2 with no
            // delegate, then setting D, calls D with e2 alone.
            val replay = pending ?: return
            // Setting null keeps the pending expiration for the next real delegate.
            value ?: return
            pending = null
            value.onExpired(replay)
        }

    @Synchronized
    override fun onExpired(info: AdapterExpirationInfo) {
        delegate?.onExpired(info) ?: run { pending = info }
    }
}
