/*
 * Gives InMobi's log lines their own category, built anew on each read of Category.inMobi.
 */
package com.drabenex.xmediator.mediation.inmobi.utils

import com.drabenex.xmediator.core.utils.logging.Category

internal val Category.Companion.inMobi: Category get() = Category("InMobi")
