/*
 * Gives Unity's log lines their own category, built anew on each read.
 */
package com.drabenex.xmediator.mediation.unity.utils

import com.drabenex.xmediator.core.utils.logging.Category

internal val Category.Companion.unity: Category get() = Category("Unity")
