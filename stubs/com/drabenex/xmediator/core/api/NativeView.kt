// Stand-in for the mediation core (the host program that loads the networks): only what the
// adapters use, shaped from their calls.
package com.drabenex.xmediator.core.api

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

/** The app's own native layout: its root and the views an ad may fill. */
class NativeView(
    val root: View,
    val title: TextView? = null,
    val body: TextView? = null,
    val advertiser: TextView? = null,
    val icon: ImageView? = null,
    val callToAction: TextView? = null,
    val media: ViewGroup? = null,
)
