package com.altalin.altspacevr.fragment

import android.os.Bundle
import android.support.v4.app.Fragment

import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.altalin.altspacevr.AltspaceVrApplication

/**
 * Base Fragment class for all Fragment Types that should be tracked for Analytics.
 */
abstract class AnalyticsTrackedFragment : Fragment() {

    protected var mTracker: Tracker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Obtain the shared Tracker instance.
        val application = activity!!.application as AltspaceVrApplication
        // The Tracker comes from the application, not the fragment. Activity must be non-null,
        // which holds once the fragment is attached.
        mTracker = application.defaultTracker

        // EventsFragment sends no screen view from here
        if (this.javaClass.simpleName != "EventsFragment") {
            mTracker?.screenName = this.javaClass.simpleName
            mTracker?.send(HitBuilders.ScreenViewBuilder().build())
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
