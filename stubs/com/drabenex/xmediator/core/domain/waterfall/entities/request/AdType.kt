// Stand-in for the mediation core (the host program that loads the networks): only what the
// adapters use, shaped from their calls.
package com.drabenex.xmediator.core.domain.waterfall.entities.request

enum class AdType { BANNER, INTERSTITIAL, REWARDED }
