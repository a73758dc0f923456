// Stand-in for AppLovin MAX (the host program that loads custom network adapters): only the types
// and members the Apptimism adapter uses.
package com.applovin.sdk

import android.content.Context

class AppLovinSdk(context: Context) {
    val applicationContext: Context = context.applicationContext
}
