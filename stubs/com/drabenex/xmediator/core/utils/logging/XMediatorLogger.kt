// Stand-in for the mediation core (the host program that loads the networks): only what the
// adapters use, shaped from their calls.
package com.drabenex.xmediator.core.utils.logging

import android.util.Log

/** A log category; networks add their own as extensions of the companion, in their packages. */
class Category(val name: String) {
    companion object
}

object XMediatorLogger {
    fun debug(category: Category, message: () -> String) = log(Log.DEBUG, category, message)
    fun info(category: Category, message: () -> String) = log(Log.INFO, category, message)
    fun warning(category: Category, message: () -> String) = log(Log.WARN, category, message)
    fun error(category: Category, message: () -> String) = log(Log.ERROR, category, message)

    private fun log(priority: Int, category: Category, message: () -> String) {
        Log.println(priority, "XMediator-${category.name}", message())
    }
}
