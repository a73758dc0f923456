/*
 * Connects AppLovin MAX mediation to the Apptimism ad SDK for interstitial, rewarded and banner
 * ads. MAX calls initialize first. Each load method then checks that ApptimismCenter reports the
 * SDK initialized, builds a request from the MAX response parameters and reports the result
 * through the MAX listener. Each show method reuses the ad that the matching load stored. The
 * volatile fields hold one current ad per format. The isDestroyed flag, set by onDestroy, makes
 * interstitial and rewarded load callbacks that arrive later release their ad instead of storing
 * it. Show listeners turn Apptimism events into MAX events, and a display failure that follows a
 * successful display also produces a hidden event.
 */
package com.elneren.adapters.custom.apptimism

import android.app.Activity
import com.applovin.impl.mediation.MaxRewardImpl
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.sdk.AppLovinSdk
import com.apptimism.ads.AdRequest
import com.apptimism.ads.ApptimismAdSize
import com.apptimism.ads.ApptimismBannerView
import com.apptimism.ads.AptError
import com.apptimism.ads.BannerAdListener
import com.apptimism.ads.InterstitialAd
import com.apptimism.ads.InterstitialAdLoadCallback
import com.apptimism.ads.InterstitialAdShowListener
import com.apptimism.ads.RewardedAd
import com.apptimism.ads.RewardedAdLoadCallback
import com.apptimism.ads.RewardedAdShowListener
import com.apptimism.internal.ads.AdSystem
import com.apptimism.internal.utils.auctionId
import com.apptimism.internal.utils.bidExpirationMillis
import com.apptimism.internal.utils.bidResponse
import com.apptimism.internal.utils.mediationNetwork
import com.apptimism.internal.utils.setInstanceName

/**
 * One object implements the rewarded, interstitial and ad-view adapter interfaces, so the fields
 * below hold the state for all three formats at once. The SDK instance is only passed on to
 * MediationAdapterBase.
 */
class ApptimismMediationAdapter(sdk: AppLovinSdk) :
    MediationAdapterBase(sdk), MaxRewardedAdapter, MaxInterstitialAdapter, MaxAdViewAdapter {

    /**
     * Identity hash of this adapter, prefixed to every log line so messages from different adapter
     * objects can be told apart. Identity hashes are not guaranteed unique, so two adapters may
     * share a value.
     */
    private val refId = System.identityHashCode(this)
    /**
     * Placement ids from the latest load, used only inside log messages. interstitialInstanceId is
     * written by both loadInterstitialAd and loadAdViewAd, and onDestroy sets both fields to null.
     */
    private var rewardedInstanceId: String? = null
    private var interstitialInstanceId: String? = null

    @Volatile
    private var interstitialAd: InterstitialAd? = null

    @Volatile
    private var rewardedAd: RewardedAd? = null

    @Volatile
    private var bannerView: ApptimismBannerView? = null

    /**
     * Set once in onDestroy and never reset. Once it is true, interstitial and rewarded load
     * successes release their ad, and load failures for all three formats are logged but not
     * forwarded to MAX.
     */
    @Volatile
    private var isDestroyed = false

    /**
     * Version string this adapter reports to MAX. It is separate from the SDK version returned
     * below.
     */
    override fun getAdapterVersion(): String {
        return "0.2.0"
    }

    /**
     * Delegates to ApptimismCenter, so the reported SDK version comes from there, not from this
     * class.
     */
    override fun getSdkVersion(): String {
        return ApptimismCenter.getSdkVersion()
    }

    /**
     * Completes the listener exactly once on every path. The checks run in order: already
     * initialized, context, parameters, app_id. Only after all of them pass is the SDK started.
     */
    override fun initialize(
        initializationParameters: MaxAdapterInitializationParameters?,
        activity: Activity?,
        completionListener: MaxAdapter.OnCompletionListener?,
    ) {
        ApptimismCenter.log(TAG, "[$refId] Initializing MediationAdapter")
        // Runs before the already-initialized check, so privacy settings from every initialize
        // call are forwarded to the SDK, not only those from the first call.
        ApptimismCenter.updateUserPrivacySettings(initializationParameters)
        // Repeat calls after a successful start complete at once with success, without checking
        // the context or app_id again.
        if (ApptimismCenter.isInitialized()) {
            ApptimismCenter.log(TAG, "[$refId] MediationAdapter is initialized")
            completionListener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null)
            return
        }

        // Prefers the activity's application context and falls back to the base class's
        // application context. Only when both are null does initialization fail.
        val context = activity?.applicationContext ?: getApplicationContext()
        if (context == null) {
            val error = "[$refId] Couldn't initialize adapter, cause: context is null."
            ApptimismCenter.log(TAG, error)
            completionListener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, error)
            return
        }
        ApptimismCenter.log(TAG, "[$refId] initParams: $initializationParameters")
        if (initializationParameters == null) {
            val error = "[$refId] Couldn't initialize adapter, cause: MaxAdapterInitializationParameters is null."
            ApptimismCenter.log(TAG, error)
            completionListener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, error)
            return
        }

        // serverParameters may be null, and Bundle.getString returns null for a missing key. A
        // null bundle, a missing key and an empty string all end in INITIALIZED_FAILURE.
        val appId = initializationParameters.serverParameters?.getString(KEY_APP_ID)
        if (appId.isNullOrEmpty()) {
            val error = "[$refId] Couldn't initialize adapter, cause: app_id is null or empty."
            completionListener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, error)
            ApptimismCenter.log(TAG, error)
            return
        } else {
            try {
                ApptimismCenter.log(TAG, "[$refId] Start Apptimis SDK initializing")
                ApptimismCenter.initialize(context, appId)
                // The status is read back from ApptimismCenter rather than assumed. If initialize
                // returns normally but isInitialized is still false, MAX receives NOT_INITIALIZED
                // with the text "not initialized", not a failure.
                completionListener?.onCompletion(
                    if (ApptimismCenter.isInitialized()) MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS else MaxAdapter.InitializationStatus.NOT_INITIALIZED,
                    if (ApptimismCenter.isInitialized()) "initialized" else "not initialized",
                )
            } catch (error: Throwable) {
                // Catches Throwable, so errors as well as exceptions thrown during startup become
                // INITIALIZED_FAILURE. A throwable without a message appears as "null" in the
                // text.
                val errorMessage = "[$refId] Couldn't initialize Apptimism SDK, cause: ${error.message}"
                ApptimismCenter.log(TAG, errorMessage, error)
                completionListener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, errorMessage)
            }
        }
    }

    override fun onDestroy() {
        // Set before any field is cleared, so a load callback that runs during or after teardown
        // releases its ad instead of storing it in a field that is being cleared.
        isDestroyed = true
        ApptimismCenter.log(TAG, "[$refId] onDestroy called")
        rewardedInstanceId = null
        interstitialInstanceId = null

        // Logs whether the ad was still ready, then detaches the show listener, which holds the
        // MAX listener, before releasing the ad.
        rewardedAd?.run {
            ApptimismCenter.log(TAG, "[$refId] Destroy RewardedAd: isReady - ${this@run.canShowAd()}")
            setOnAdShowListener(null)
            release()
        }
        rewardedAd = null

        interstitialAd?.run {
            ApptimismCenter.log(TAG, "[$refId] Destroy InterstitialAd: isReady - ${this@run.canShowAd()}")
            setOnAdShowListener(null)
            release()
        }
        interstitialAd = null

        // Banners are torn down with destroy rather than release. Only the view last assigned in
        // loadAdViewAd is reached here.
        bannerView?.run {
            ApptimismCenter.log(TAG, "[$refId] Destroy BannerView.")
            destroy()
        }
        bannerView = null
    }

    /**
     * Asks MAX to call initialize on the UI thread.
     */
    override fun shouldInitializeOnUiThread(): Boolean? {
        return true
    }

    /**
     * Runs three checks in order: SDK initialized, parameters present, placement id non-empty.
     * Each check fails with its own MAX error and returns before any request is built.
     */
    override fun loadInterstitialAd(
        parameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        listener: MaxInterstitialAdapterListener?,
    ) {
        if (!ApptimismCenter.isInitialized()) {
            ApptimismCenter.log(TAG, "[$refId] Couldn't load InterstitialAd, cause: Apptimism SDK is not initialized yet.")
            listener?.onInterstitialAdLoadFailed(MaxAdapterError.NOT_INITIALIZED)
            return
        } else if (parameters == null) {
            ApptimismCenter.log(TAG, "[$refId] Couldn't load InterstitialAd, cause: MaxAdapterResponseParameters is null.")
            listener?.onInterstitialAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }

        // The third-party placement id serves as the Apptimism instance name. It is stored in the
        // field for log messages and copied to a local, so the callbacks below keep this load's id
        // even if a later load overwrites the field.
        interstitialInstanceId = parameters.getThirdPartyAdPlacementId()
        val instanceId = interstitialInstanceId
        if (instanceId.isNullOrEmpty()) {
            ApptimismCenter.log(TAG, "[$refId] Couldn't load InterstitialAd, cause: instanceId is null or empty.")
            listener?.onInterstitialAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }

        // The request carries the instance name, the MAX ad unit id, APPLOVIN as the mediation
        // network, and the bid response and bid expiration taken from the MAX parameters.
        val adRequest =
            AdRequest {
                setInstanceName(instanceId)
                setAdUnitId(parameters.adUnitId)
                mediationNetwork = AdSystem.APPLOVIN
                bidResponse = parameters.bidResponse
                bidExpirationMillis = parameters.bidExpirationMillis
            }

        // auctionId is read from the built request and appears only in this log line.
        ApptimismCenter.log(TAG, "[$refId] Loading InterstitialAd $instanceId, waterfallId: ${adRequest.auctionId}")
        val adLoadCallback: InterstitialAdLoadCallback = object : InterstitialAdLoadCallback {
            override fun onAdLoaded(advertising: InterstitialAd) {
                ApptimismCenter.log(
                    TAG,
                    "[$refId] InterstitialAd $instanceId loading is success, isDestroyed: $isDestroyed",
                )
                // Loaded after onDestroy(): released at once, as nothing would show or free it.
                if (isDestroyed) {
                    advertising.release()
                    return
                }
                // Stored before MAX is notified, so a showInterstitialAd call made in response to
                // onInterstitialAdLoaded already finds the ad.
                interstitialAd = advertising
                listener?.onInterstitialAdLoaded()
            }

            override fun onAdLoadFailed(error: AptError) {
                ApptimismCenter.log(
                    TAG,
                    "[$refId] InterstitialAd $instanceId loading is failed",
                    error,
                )
                // A failure that arrives after onDestroy is logged but not passed to MAX.
                if (!isDestroyed) {
                    listener?.onInterstitialAdLoadFailed(error.toApplovinError())
                }
            }
        }
        // Asynchronous: the result arrives only through adLoadCallback, and this method returns
        // before either callback runs.
        InterstitialAd.load(adRequest, adLoadCallback)
    }

    /**
     * Reads interstitialAd once into a local, so a concurrent onDestroy clearing the field cannot
     * change the ad between the checks and show. Checks run in order: a missing ad gives
     * NOT_INITIALIZED, an ad that cannot show gives NO_FILL, and a null activity gives
     * MISSING_ACTIVITY.
     */
    override fun showInterstitialAd(
        parameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        listener: MaxInterstitialAdapterListener?,
    ) {
        val ad = interstitialAd
        if (ad == null) {
            ApptimismCenter.log(TAG, "[$refId] Couldn't show InterstitialAd $interstitialInstanceId, cause: ad is null.")
            listener?.onInterstitialAdDisplayFailed(MaxAdapterError.NOT_INITIALIZED)
            return
        } else if (!ad.canShowAd()) {
            ApptimismCenter.log(TAG, "[$refId] Couldn't show InterstitialAd $interstitialInstanceId, cause: there is not content.")
            listener?.onInterstitialAdDisplayFailed(MaxAdapterError.NO_FILL)
            return
        } else if (activity == null) {
            ApptimismCenter.log(TAG, "[$refId] Couldn't show InterstitialAd $interstitialInstanceId, cause: Activity is null.")
            listener?.onInterstitialAdDisplayFailed(MaxAdapterError.MISSING_ACTIVITY)
            return
        }

        // A fresh listener is attached for each show call, replacing any earlier one, so events go
        // to the MAX listener passed to this call.
        ad.setOnAdShowListener(object : InterstitialAdShowListener {
            // Per-show state that records whether onAdDisplayed ran before a later display
            // failure.
            private var wasDisplayed = false

            override fun onAdDisplayed(advertising: InterstitialAd) {
                ApptimismCenter.log(
                    TAG,
                    "[$refId] InterstitialAd $interstitialInstanceId was displayed",
                )
                wasDisplayed = true
                listener?.onInterstitialAdDisplayed()
            }

            override fun onAdHidden(advertising: InterstitialAd) {
                ApptimismCenter.log(
                    TAG,
                    "[$refId] InterstitialAd $interstitialInstanceId was closed",
                )
                listener?.onInterstitialAdHidden()
            }

            override fun onAdDisplayFailed(advertising: InterstitialAd, error: AptError) {
                ApptimismCenter.log(
                    TAG,
                    "[$refId] InterstitialAd $interstitialInstanceId displaying is failed",
                    error,
                )
                listener?.onInterstitialAdDisplayFailed(error.toApplovinError())

                // If the failure follows a successful display, MAX also receives a hidden event,
                // which closes the display it was told about. A failure before any display
                // produces only the failure event.
                if (wasDisplayed) {
                    listener?.onInterstitialAdHidden()
                }
            }

            override fun onAdClicked(advertising: InterstitialAd) {
                ApptimismCenter.log(
                    TAG,
                    "[$refId] InterstitialAd $interstitialInstanceId was clicked",
                )
                listener?.onInterstitialAdClicked()
            }
        })
        ApptimismCenter.log(
            TAG,
            "[$refId] InterstitialAd $interstitialInstanceId try to show content",
        )
        // Called after the listener is attached, so the displayed event for this show cannot be
        // missed.
        ad.show(activity)
    }

    /**
     * Follows the same checks, request fields and callback rules as loadInterstitialAd, but uses
     * rewardedInstanceId and the rewardedAd field.
     */
    override fun loadRewardedAd(
        parameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        listener: MaxRewardedAdapterListener?,
    ) {
        if (!ApptimismCenter.isInitialized()) {
            ApptimismCenter.log(TAG, "[$refId] Couldn't load RewardedAd, cause: Apptimism SDK is not initialized yet.")
            listener?.onRewardedAdLoadFailed(MaxAdapterError.NOT_INITIALIZED)
            return
        } else if (parameters == null) {
            ApptimismCenter.log(TAG, "[$refId] Couldn't load RewardedAd, cause: MaxAdapterResponseParameters is null.")
            listener?.onRewardedAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }

        // Kept in a local as well as in the field, so log lines in the load callbacks name this
        // load's placement even if a later load overwrites rewardedInstanceId.
        rewardedInstanceId = parameters.getThirdPartyAdPlacementId()
        val instanceId = rewardedInstanceId
        if (instanceId.isNullOrEmpty()) {
            ApptimismCenter.log(TAG, "[$refId] Couldn't load RewardedAd, cause: instanceId is null or empty.")
            listener?.onRewardedAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }

        val adRequest =
            AdRequest {
                setInstanceName(instanceId)
                setAdUnitId(parameters.adUnitId)
                mediationNetwork = AdSystem.APPLOVIN
                bidResponse = parameters.bidResponse
                bidExpirationMillis = parameters.bidExpirationMillis
            }

        ApptimismCenter.log(TAG, "[$refId] Loading RewardedAd $instanceId, waterfallId: ${adRequest.auctionId}")
        val adLoadCallback: RewardedAdLoadCallback = object : RewardedAdLoadCallback {
            override fun onAdLoaded(advertising: RewardedAd) {
                // The branches are in the opposite order to the interstitial callback, but the
                // outcome is the same: the ad is stored and reported only while the adapter is not
                // destroyed, and otherwise released.
                if (!isDestroyed) {
                    ApptimismCenter.log(TAG, "[$refId] RewardedAd $instanceId loading is success.")
                    // Stored before onRewardedAdLoaded, so a show triggered by that callback finds
                    // the ad.
                    rewardedAd = advertising
                    listener?.onRewardedAdLoaded()
                } else {
                    ApptimismCenter.log(TAG, "[$refId] RewardedAd $instanceId was loaded and destroyed.")
                    advertising.release()
                }
            }

            override fun onAdLoadFailed(error: AptError) {
                ApptimismCenter.log(
                    TAG,
                    "[$refId] RewardedAd $instanceId loading is failed",
                    error,
                )
                // A load failure after onDestroy is logged only.
                if (!isDestroyed) {
                    listener?.onRewardedAdLoadFailed(error.toApplovinError())
                }
            }
        }
        RewardedAd.load(adRequest, adLoadCallback)
    }

    /**
     * Uses the same precondition order and error codes as showInterstitialAd: a missing ad gives
     * NOT_INITIALIZED, an unready ad gives NO_FILL, and a null activity gives MISSING_ACTIVITY.
     */
    override fun showRewardedAd(
        parameters: MaxAdapterResponseParameters?,
        activity: Activity?,
        listener: MaxRewardedAdapterListener?,
    ) {
        val ad = rewardedAd
        if (ad == null) {
            ApptimismCenter.log(TAG, "[$refId] Couldn't show RewardedAd $rewardedInstanceId, cause: ad is null.")
            listener?.onRewardedAdDisplayFailed(MaxAdapterError.NOT_INITIALIZED)
            return
        } else if (!ad.canShowAd()) {
            ApptimismCenter.log(TAG, "[$refId] Couldn't show RewardedAd $rewardedInstanceId, cause: there is not content.")
            listener?.onRewardedAdDisplayFailed(MaxAdapterError.NO_FILL)
            return
        } else if (activity == null) {
            ApptimismCenter.log(TAG, "[$refId] Couldn't show RewardedAd $rewardedInstanceId, cause: Activity is null.")
            listener?.onRewardedAdDisplayFailed(MaxAdapterError.MISSING_ACTIVITY)
            return
        }

        // The listener matches the interstitial one, with an added onRewarded event.
        ad.setOnAdShowListener(object : RewardedAdShowListener {
            private var wasDisplayed = false

            override fun onAdDisplayed(advertising: RewardedAd) {
                ApptimismCenter.log(
                    TAG,
                    "[$refId] RewardedAd $rewardedInstanceId was displayed",
                )
                wasDisplayed = true
                listener?.onRewardedAdDisplayed()
            }

            override fun onAdHidden(advertising: RewardedAd) {
                ApptimismCenter.log(
                    TAG,
                    "[$refId] RewardedAd $rewardedInstanceId was closed",
                )
                listener?.onRewardedAdHidden()
            }

            override fun onAdDisplayFailed(advertising: RewardedAd, error: AptError) {
                ApptimismCenter.log(
                    TAG,
                    "[$refId] RewardedAd $rewardedInstanceId displaying is failed",
                    error,
                )
                listener?.onRewardedAdDisplayFailed(error.toApplovinError())

                // A failure after a successful display also sends onRewardedAdHidden, so MAX sees
                // the open display closed.
                if (wasDisplayed) {
                    listener?.onRewardedAdHidden()
                }
            }

            override fun onAdClicked(advertising: RewardedAd) {
                ApptimismCenter.log(
                    TAG,
                    "[$refId] RewardedAd $rewardedInstanceId was clicked",
                )
                listener?.onRewardedAdClicked()
            }

            // The reward is reported whenever Apptimism calls onRewarded, independent of the
            // displayed and hidden events.
            override fun onRewarded(advertising: RewardedAd) {
                ApptimismCenter.log(
                    TAG,
                    "[$refId] RewardedAd $rewardedInstanceId was rewarded",
                )
                // Without a MAX listener the reward event is only logged, and getReward is not
                // called.
                if (listener != null) {
                    // Falls back to the default reward when none is configured
                    val reward: MaxReward? = getReward()
                    listener.onUserRewarded(reward ?: MaxRewardImpl.createDefault())
                }
            }
        })
        ApptimismCenter.log(
            TAG,
            "[$refId] RewardedAd $rewardedInstanceId try to show content",
        )
        ad.show(activity)
    }

    /**
     * Requires an activity in addition to the checks the other loads make, because the banner view
     * is constructed from it.
     */
    override fun loadAdViewAd(
        parameters: MaxAdapterResponseParameters?,
        format: MaxAdFormat?,
        activity: Activity?,
        listener: MaxAdViewAdapterListener?,
    ) {
        if (!ApptimismCenter.isInitialized()) {
            ApptimismCenter.log(TAG, "[$refId] Couldn't load BannerView, cause: Apptimism SDK is not initialized yet.")
            listener?.onAdViewAdLoadFailed(MaxAdapterError.NOT_INITIALIZED)
            return
        } else if (parameters == null) {
            ApptimismCenter.log(TAG, "[$refId] Couldn't load BannerView, cause: MaxAdapterResponseParameters is null.")
            listener?.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        } else if (format == null) {
            ApptimismCenter.log(TAG, "[$refId] Couldn't load BannerView, cause: MaxAdFormat is null.")
            listener?.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        } else if (activity == null) {
            ApptimismCenter.log(TAG, "[$refId] Couldn't load BannerView $interstitialInstanceId, cause: Activity is null.")
            listener?.onAdViewAdLoadFailed(MaxAdapterError.MISSING_ACTIVITY)
            return
        }

        // The placement id is written into interstitialInstanceId, the field loadInterstitialAd
        // also writes. The two load callbacks below log the local instanceId, while the display,
        // hide, click, failure and leave logs read the field at the time the event arrives.
        interstitialInstanceId = parameters.getThirdPartyAdPlacementId()
        val instanceId = interstitialInstanceId
        if (instanceId.isNullOrEmpty()) {
            ApptimismCenter.log(TAG, "[$refId] Couldn't load BannerView, cause: instanceId is null or empty.")
            listener?.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }

        // Only the formats handled by toAptAdSize are accepted. Any other MaxAdFormat makes it
        // throw, and the exception is reported as INVALID_CONFIGURATION.
        val size: ApptimismAdSize
        try {
            size = format.toAptAdSize()
        } catch (cause: Exception) {
            ApptimismCenter.log(TAG, "[$refId] Couldn't load BannerView, cause: $cause")
            listener?.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }

        ApptimismCenter.log(TAG, "[$refId] Loading BannerView $instanceId")
        // A null ad unit id is passed to the view as an empty string rather than failing the load.
        val banner = ApptimismBannerView(activity, parameters.adUnitId ?: "", size)
        banner.setAdListener(object : BannerAdListener {
            // Per-banner state: it records whether onAdDisplayed ran before a later display
            // failure.
            private var wasDisplayed = false

            override fun onAdLoaded(adView: ApptimismBannerView) {
                ApptimismCenter.log(
                    TAG,
                    "[$refId] BannerView $instanceId loading is success, isDestroyed: $isDestroyed",
                )
                // Hands the banner view itself to MAX as the loaded ad.
                listener?.onAdViewAdLoaded(adView)
            }

            override fun onAdLoadFailed(adView: ApptimismBannerView, error: AptError) {
                ApptimismCenter.log(
                    TAG,
                    "[$refId] BannerView $instanceId loading is failed",
                    error,
                )
                // A banner load failure after onDestroy is logged but not forwarded.
                if (!isDestroyed) {
                    listener?.onAdViewAdLoadFailed(error.toApplovinError())
                }
            }

            override fun onAdDisplayed(adView: ApptimismBannerView) {
                ApptimismCenter.log(
                    TAG,
                    "[$refId] BannerView $interstitialInstanceId was displayed",
                )
                wasDisplayed = true
                listener?.onAdViewAdDisplayed()
            }

            override fun onAdHidden(adView: ApptimismBannerView) {
                ApptimismCenter.log(
                    TAG,
                    "[$refId] BannerView $interstitialInstanceId was closed",
                )
                listener?.onAdViewAdHidden()
            }

            override fun onAdClicked(adView: ApptimismBannerView) {
                ApptimismCenter.log(
                    TAG,
                    "[$refId] BannerView $interstitialInstanceId was clicked",
                )
                listener?.onAdViewAdClicked()
            }

            override fun onAdDisplayFailed(adView: ApptimismBannerView, error: AptError) {
                ApptimismCenter.log(
                    TAG,
                    "[$refId] BannerView $interstitialInstanceId displaying is failed",
                    error,
                )
                listener?.onAdViewAdDisplayFailed(error.toApplovinError())

                // As with the full-screen formats, a display failure after a successful display is
                // followed by a hidden event.
                if (wasDisplayed) {
                    listener?.onAdViewAdHidden()
                }
            }

            // Leaving the application is only logged, and no MAX event is sent for it.
            override fun onAdLeftApplication(adView: ApptimismBannerView) {
                ApptimismCenter.log(
                    TAG,
                    "[$refId] BannerView $interstitialInstanceId application left",
                )
            }
        })
        // Unlike the full-screen formats, the banner takes its request fields as a string-keyed
        // map. The ad unit id was already given to the constructor, and the other values mirror
        // the fields set on AdRequest.
        banner.load(
            mapOf(
                "instanceName" to instanceId,
                "mediationNetwork" to AdSystem.APPLOVIN,
                "bidResponse" to parameters.bidResponse,
                "bidExpirationMillis" to parameters.bidExpirationMillis,
            ),
        )
        // Assigned after load is started, and kept so that onDestroy can destroy this view.
        bannerView = banner
    }

    /**
     * Maps the three supported MAX view formats to Apptimism sizes. For example, MREC becomes
     * MEDIUM_RECTANGLE, while any other format throws IllegalArgumentException, which loadAdViewAd
     * catches.
     */
    private fun MaxAdFormat.toAptAdSize(): ApptimismAdSize =
        when (this) {
            MaxAdFormat.BANNER -> ApptimismAdSize.BANNER
            MaxAdFormat.MREC -> ApptimismAdSize.MEDIUM_RECTANGLE
            MaxAdFormat.LEADER -> ApptimismAdSize.LEADERBOARD
            else -> throw IllegalArgumentException("Invalid ad format: $this")
        }

    companion object {
        /**
         * Server-parameter key that initialize reads the Apptimism app id from.
         */
        const val KEY_APP_ID: String = "app_id"
        private const val TAG = "ApptimismMaxAdapter"
    }
}
