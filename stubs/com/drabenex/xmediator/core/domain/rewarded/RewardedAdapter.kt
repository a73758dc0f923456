// Stand-in for the mediation core (the host program that loads the networks): only what the
// adapters use, shaped from their calls.
package com.drabenex.xmediator.core.domain.rewarded

import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter

interface RewardListener {
    fun onEarnReward()
}

abstract class RewardedAdapter : InterstitialAdapter() {
    var rewardListener: RewardListener? = null
}
