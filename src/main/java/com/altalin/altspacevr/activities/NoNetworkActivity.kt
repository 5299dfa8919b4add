/*
 * Shows a no-network screen that records a screen view on creation and, on a retry tap, logs an
 * analytics event and starts StartupActivity. It opts out of bus registration and leaves the
 * first-start hook empty.
 */
package com.altalin.altspacevr.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button

import com.google.android.gms.analytics.HitBuilders
import com.altalin.altspacevr.R

class NoNetworkActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_network)

        // The tracker is inherited; safe calls skip both analytics steps when it is null.
        mTracker?.setScreenName("Activity~NoNetworkActivity")
        mTracker?.send(HitBuilders.ScreenViewBuilder().build())

        findViewById<Button>(R.id.retryButton)
                .setOnClickListener(
                        object : View.OnClickListener {
                            override fun onClick(it: View) {
                                mTracker?.send(HitBuilders.EventBuilder().setCategory(getString(R.string.category_misc))
                                        .setAction(getString(R.string.action_network_retry))
                                        .setLabel(getString(R.string.label_network_retry_main)).build())
                                // This activity is not finished, so Back from the startup screen
                                // returns here.
                                startActivity(Intent(this@NoNetworkActivity, StartupActivity::class.java));
                            }
                        }
                )
    }

    override fun firstTimeStartingActivity() {

    }

    /**
     * No event handlers are needed here, so the base class is told not to register this activity.
     */
    override fun shouldRegisterBus(): Boolean {
        return false
    }

}
