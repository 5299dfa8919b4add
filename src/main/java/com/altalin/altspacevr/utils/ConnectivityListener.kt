package com.altalin.altspacevr.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

import com.altalin.altspacevr.R
import com.altalin.altspacevr.event.ApiErrorEvent

import de.greenrobot.event.EventBus

/**
 * A broadcast registers this receiver on the default bus unless it already is, and unregisters it
 * when done; the empty onEvent below is what lets register accept this class.
 */
class ConnectivityListener : BroadcastReceiver() {
    var mEventBus: EventBus? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        mEventBus = EventBus.getDefault()
        if (!mEventBus!!.isRegistered(this)) mEventBus?.register(this)

        val connMgr = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeNetInfo = connMgr.activeNetworkInfo
        // activeNetworkInfo is null when there is no default network, so both cases post the same
        // error.
        if (activeNetInfo == null || !activeNetInfo.isConnected) {
            // Nothing is posted while connected; subscribers hear only about loss of connectivity.
            mEventBus?.post(ApiErrorEvent(context?.getString(R.string.network_error)))
        }
        mEventBus?.unregister(this)
    }

    // Subscriber method so that this receiver can be registered with the EventBus
    fun onEvent(event: ApiErrorEvent) {

    }
}
