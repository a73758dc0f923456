/*
 * Loads and owns one ironSource demand-only banner for a single instance id. It forwards SDK
 * banner callbacks to the mediation load and show listeners. A process-wide set of instance ids in
 * use stops two adapters from loading the same id at once. load reserves the id and creates the
 * banner layout. destroy releases the id only if this adapter was the one that reserved it.
 */
package com.drabenex.xmediator.mediation.ironsource

import android.app.Activity
import android.view.View

import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ironsource.utils.ironSource
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener
import com.ironsource.mediationsdk.logger.IronSourceError

import java.lang.ref.WeakReference
import java.util.HashSet

class IronSourceBannerAdapter(
    private val activityWeakReference: WeakReference<Activity>,
    private val loadParams: IronSourceLoadParams,
    private val bannerSize: BannerSize
) : BannerAdapter {
    companion object {
        /**
         * Lives in the companion object, so it is shared by every adapter in the process. It is
         * keyed by loadParams.instanceId.
         */
        internal val adunitsInUse = HashSet<String>()
    }

    override var view: View?= null
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    override var networkImpressionAware: Boolean = false

    /**
     * True only between a successful reservation in load and the next destroy.
     */
    private var wasAdded : Boolean = false
    private var ironSourceBanner: ISDemandOnlyBannerLayout? = null

    override fun load() {
        XMediatorLogger.debug(Category.ironSource) { "onLoad" }
        val activity = activityWeakReference.get()
        if (activity == null) {
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    subReason = "MISSING_ACTIVITY",
                )
            )
            return
        }

        // This also rejects a second load on the same adapter. Its own earlier reservation is
        // still present, so the call fails with ALREADY_LOADED until destroy runs.
        if (adunitsInUse.contains(loadParams.instanceId)) {
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    subReason = "ALREADY_LOADED",
                )
            )
            return
        }

        // Set before the banner is created so that destroy always releases the reservation made
        // here.
        wasAdded = true
        adunitsInUse.add(loadParams.instanceId)

        ironSourceBanner = IronSource.createBannerForDemandOnly(activity, toAdSize(bannerSize))
        ironSourceBanner?.setBannerDemandOnlyListener(listener)

        // The ironSource layout itself is exposed as the banner view, before the load result
        // arrives.
        view = ironSourceBanner

        IronSource.loadISDemandOnlyBanner(activity, ironSourceBanner, loadParams.instanceId)
    }

    override fun destroy() {
        XMediatorLogger.info(Category.ironSource) { "onDestroy" }

        // Without this guard, an adapter rejected as ALREADY_LOADED would free and destroy another
        // adapter's id. Resetting wasAdded afterwards makes a repeated destroy do nothing to the
        // set or the SDK.
        if (wasAdded) {
            adunitsInUse.remove(loadParams.instanceId)
            IronSource.destroyISDemandOnlyBanner(loadParams.instanceId)
        }

        wasAdded = false
        ironSourceBanner?.removeBannerListener()
        ironSourceBanner = null
    }

    /**
     * The instanceId argument is ignored in every callback. Each event goes only to this adapter's
     * current listeners.
     */
    private val listener = object: ISDemandOnlyBannerListener {
        override fun onBannerAdLoaded(instanceId: String?) {
            XMediatorLogger.info(Category.ironSource) { "onLoad" }
            loadListener?.onLoaded(AdapterLoadInfo())
        }

        override fun onBannerAdLoadFailed(instanceId: String?, error: IronSourceError?) {
            XMediatorLogger.info(Category.ironSource) { "onFailedToLoad ${error?.errorCode}" }
            // A null error yields a RequestFailed with a null code and a null message.
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    error?.errorCode,
                    message = error?.errorMessage,
                )
            )
        }

        override fun onBannerAdShown(instanceId: String?) {
            showListener?.onShowed()
        }

        override fun onBannerAdClicked(instanceId: String?) {
            XMediatorLogger.debug(Category.ironSource) { "onClicked" }
            showListener?.onClicked()
        }

        // Only logged. No listener is told.
        override fun onBannerAdLeftApplication(instanceId: String?) {
            XMediatorLogger.info(Category.ironSource) { "onBannerAdLeftApplication" }
        }
    }

    /**
     * Phone maps to BANNER and Mrec to RECTANGLE. Tablet builds a custom size from its own width
     * and height. Any other BannerSize falls back to BANNER.
     */
    private fun toAdSize(bannerSize: BannerSize) : ISBannerSize {
        return when (bannerSize) {
            BannerSize.Phone -> ISBannerSize.BANNER
            BannerSize.Mrec -> ISBannerSize.RECTANGLE
            BannerSize.Tablet -> ISBannerSize(bannerSize.width,bannerSize.height)
            else -> ISBannerSize.BANNER
        }
    }
}
