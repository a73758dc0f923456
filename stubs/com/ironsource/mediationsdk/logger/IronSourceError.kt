// Stand-in for the LevelPlay SDK's native-ad classes (an ad service): only the members the adapter
// calls; a load fills unless its placement name is blank, and views registered report the impression.
package com.ironsource.mediationsdk.logger

data class IronSourceError(val errorCode: Int, val errorMessage: String) {
    companion object {
        const val ERROR_CODE_NO_ADS_TO_SHOW = 509
    }
}
