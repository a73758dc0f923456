// Stand-in for the Apptimism SDK (an ad service): only the members the MAX adapter calls. Loads
// answer on the main looper: they fill for a non-blank instance name and fail for a blank one.
package com.apptimism.internal.ads

enum class AdSystem { APPLOVIN }
