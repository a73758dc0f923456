/*
 * Gives Yandex's log lines their own category, built anew on each read.
 */
package com.drabenex.xmediator.mediation.yandex

import com.drabenex.xmediator.core.utils.logging.Category

internal val Category.Companion.yandex: Category get() = Category("Yandex")
