// Stand-in for AppLovin MAX (the host program that loads custom network adapters): only the types
// and members the Apptimism adapter uses.
package com.applovin.mediation

enum class MaxAdFormat { BANNER, LEADER, MREC, INTERSTITIAL, REWARDED, NATIVE }

interface MaxReward {
    val label: String
    val amount: Int
}
