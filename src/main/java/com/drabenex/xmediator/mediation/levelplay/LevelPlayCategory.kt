/*
 * Names the two log categories for LevelPlay. levelPlay makes a fresh Category on each read, while
 * debugCategory is one shared instance.
 */
package com.drabenex.xmediator.mediation.levelplay

import com.drabenex.xmediator.core.utils.logging.Category

internal val Category.Companion.levelPlay: Category get() = Category("LevelPlay")

/** The adapters' own step-by-step logs, apart from what they report of the SDK. */
internal val debugCategory: Category = Category("LevelPlay-debug")
