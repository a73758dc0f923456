/*
 * Builds one LevelPlay segment from the user's custom properties and hands it to the SDK.
 */
package com.drabenex.xmediator.mediation.levelplay

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.segment.LevelPlaySegment

/** Hands the user's custom properties to LevelPlay as one segment. None leaves the segment as it is. */
internal object LevelPlaySegmentSetter {
    fun configure(userCustomProperties: Map<String, String>?) {
        // Returns before setSegment on null or empty, so a segment set earlier stays in force.
        if (userCustomProperties.isNullOrEmpty()) return
        XMediatorLogger.debug(Category.levelPlay) { "Setting segment custom properties: $userCustomProperties" }
        val segment = LevelPlaySegment()
        // Each pair becomes one custom value of the segment.
        userCustomProperties.forEach(segment::setCustom)
        LevelPlay.setSegment(segment)
    }
}
