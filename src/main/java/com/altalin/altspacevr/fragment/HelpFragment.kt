/*
 * Shows a static Help screen: onCreateView inflates fragment_help without attaching it, because
 * the fragment manager adds the returned view to the container itself.
 */
package com.altalin.altspacevr.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.altalin.altspacevr.R

/**
 * The Help screen.
 */
class HelpFragment : AnalyticsTrackedFragment() {

    companion object {
        fun newInstance(): HelpFragment {
            return HelpFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_help, container, false)
    }
}
