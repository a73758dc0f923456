// Stand-in for the LevelPlay SDK (an ad service): only the members the adapters call, with plain
// behaviour: loads fill for a non-blank ad unit id and fail for a blank one.
package com.unity3d.mediation.segment

class LevelPlaySegment {
    val customs = mutableMapOf<String, String>()

    fun setCustom(key: String, value: String) {
        customs[key] = value
    }
}
