/*
 * Maps short network keys to adapter class names. For each requested adapter that is known, it
 * loads the class and replaces the private classLoader field of its Class object with an
 * InterceptingClassLoader built over the system class loader. disableAdapters is the only entry
 * point: it resolves the keys into the stored set and then walks that set, so each call replaces
 * the set from the previous call. A failure on one class is logged and does not stop the rest.
 */
package com.drabenex.xmediator.mediation.levelplay.utils

import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.debugCategory

internal object AdapterDisabler {

    /**
     * Null until the first disableAdapters call; after that it holds fully qualified class names,
     * not the short keys.
     */
    private var disabledAdapters: Set<String>? = null

    /**
     * Keys are the names callers pass in, and values are the names handed to Class.forName; lookup
     * is exact and case-sensitive.
     */
    private val allLPAdapters = mapOf(
        "applovin" to "com.ironsource.adapters.applovin.AppLovinAdapter",
        "aps" to "com.ironsource.adapters.aps.APSAdapter",
        "bidmachine" to "com.ironsource.adapters.bidmachine.BidMachineAdapter",
        "bigo" to "com.ironsource.adapters.bigo.BigoAdapter",
        "chartboost" to "com.ironsource.adapters.chartboost.ChartboostAdapter",
        "facebook" to "com.ironsource.adapters.facebook.FacebookAdapter",
        "google" to "com.ironsource.adapters.admob.AdMobAdapter",
        "hyprmx" to "com.ironsource.adapters.hyprmx.HyprMXAdapter",
        "inmobi" to "com.ironsource.adapters.inmobi.InMobiAdapter",
        "fyber" to "com.ironsource.adapters.fyber.FyberAdapter",
        "maio" to "com.ironsource.adapters.maio.MaioAdapter",
        "mintegral" to "com.ironsource.adapters.mintegral.MintegralAdapter",
        "mobilefuse" to "com.ironsource.adapters.MobileFuseAdapter",
        "moloco" to "com.ironsource.adapters.moloco.MolocoAdapter",
        "ogury" to "com.ironsource.adapters.ogury.OguryAdapter",
        "pangle" to "com.ironsource.adapters.pangle.PangleAdapter",
        "smaato" to "com.ironsource.adapters.smaato.SmaatoAdapter",
        "superawesome" to "com.ironsource.adapters.superawesome.SuperAwesomeAdapter",
        "unityads" to "com.ironsource.adapters.unityads.UnityAdsAdapter",
        "verve" to "com.ironsource.adapters.verve.VerveAdapter",
        "vkadnetwork" to "com.ironsource.adapters.mytarget.MyTargetAdapter",
        "vungle" to "com.ironsource.adapters.vungle.VungleAdapter",
        "yandex" to "com.ironsource.adapters.yandex.YandexAdapter",
    )

    fun disableAdapters(adaptersDisabled: Set<String>) {
        // Unknown keys drop out via mapNotNull, so {"google", "foo"} becomes
        // {"com.ironsource.adapters.admob.AdMobAdapter"}; an empty or all-unknown input leaves an
        // empty set and nothing is patched.
        disabledAdapters = adaptersDisabled.mapNotNull {
            allLPAdapters[it]
        }.toSet()

        applyCustomClassLoaderToSDK()
    }

    private fun applyCustomClassLoaderToSDK() {
        disabledAdapters?.forEach { disableClass ->
            try {
                applyCustomClassloader(disableClass)
            } catch (e: Exception) {
                XMediatorLogger.error(debugCategory) { "Failed to apply Custom ClassLoader for $disableClass ${e.message}" }
            }
        }
    }

    private fun applyCustomClassloader(disableClass: String) {
        // Load the ironSource class
        val classToRemove = Class.forName(disableClass)

        // Access the classLoader field using reflection
        val classLoaderField = classToRemove.javaClass.getDeclaredField("classLoader")
        classLoaderField.isAccessible = true

        // Skips classes that are already patched, so repeated disableAdapters calls do not wrap
        // the loader again.
        if (classLoaderField.get(classToRemove) is InterceptingClassLoader) return

        // Create custom classloader
        val systemClassLoader = ClassLoader.getSystemClassLoader()
        // The new loader gets the system class loader as its parent, along with the class name it
        // was made for.
        classLoaderField.set(classToRemove, InterceptingClassLoader(systemClassLoader, disableClass))
        XMediatorLogger.debug(debugCategory) { "Custom ClassLoader set for $disableClass" }
    }
}
