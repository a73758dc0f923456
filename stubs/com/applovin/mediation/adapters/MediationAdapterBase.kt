// Stand-in for AppLovin MAX (the host program that loads custom network adapters): only the types
// and members the Apptimism adapter uses.
package com.applovin.mediation.adapters

import android.content.Context
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.sdk.AppLovinSdk

abstract class MediationAdapterBase(private val sdk: AppLovinSdk) : MaxAdapter {
    /** The reward the ad unit configures; null for none. */
    var configuredReward: MaxReward? = null

    protected fun getApplicationContext(): Context? = sdk.applicationContext

    protected fun getReward(): MaxReward? = configuredReward
}
