// Stand-in for AppLovin MAX (the host program that loads custom network adapters): only the types
// and members the Apptimism adapter uses.
package com.applovin.impl.mediation

import com.applovin.mediation.MaxReward

data class MaxRewardImpl(override val label: String, override val amount: Int) : MaxReward {
    companion object {
        /** The reward given when the ad unit configures none. */
        fun createDefault(): MaxReward = MaxRewardImpl("", 0)
    }
}
