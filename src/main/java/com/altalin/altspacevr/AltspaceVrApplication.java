package com.altalin.altspacevr;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Keeps the running instance for code without a Context and hands out the one Analytics Tracker.
 */
public class AltspaceVrApplication extends Application {

    private static AltspaceVrApplication sInstance;
    private Tracker mTracker;

    public static AltspaceVrApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    /**
     * Created on first use. Analytics runs as a dry run, so no hit leaves the device.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.setDryRun(true);
            mTracker = analytics.newTracker(getString(R.string.ga_tracking_id));
        }
        return mTracker;
    }
}
