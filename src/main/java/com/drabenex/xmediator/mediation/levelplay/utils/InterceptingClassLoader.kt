/*
 * Hides one class from code loaded through this loader by throwing ClassNotFoundException for its
 * exact name.
 */
package com.drabenex.xmediator.mediation.levelplay.utils

/** Loads through its parent, but refuses the one disabled class, as if it were not there. */
internal class InterceptingClassLoader(
    parent: ClassLoader,
    private val disabledClassName: String
) : ClassLoader(parent) {

    override fun loadClass(name: String, resolve: Boolean): Class<*> {
        if (name == disabledClassName) throw ClassNotFoundException("$name is disabled")
        // Every other name takes the normal parent-first path.
        return super.loadClass(name, resolve)
    }
}
