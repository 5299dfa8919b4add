package com.altalin.altspacevr.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.altalin.altspacevr.AltspaceVrApplication;
import com.altalin.altspacevr.event.ActivityTransitionEvent;
import com.altalin.altspacevr.service.ApiService;
import com.google.android.gms.analytics.Tracker;

import de.greenrobot.event.EventBus;

/**
 * Gives each screen the Analytics tracker and an ApiService, and tells the bus when it pauses or
 * resumes.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected Tracker mTracker;
    protected ApiService mApiService;

    /**
     * Runs from onCreate when the activity starts fresh, not when it is recreated.
     */
    protected abstract void firstTimeStartingActivity();

    /**
     * True registers the activity's onEvent handlers on the default bus from onCreate to
     * onDestroy.
     */
    protected abstract boolean shouldRegisterBus();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = ((AltspaceVrApplication) getApplication()).getDefaultTracker();
        mApiService = new ApiService(this);
        if (savedInstanceState == null) {
            firstTimeStartingActivity();
        }
        if (shouldRegisterBus()) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().post(new ActivityTransitionEvent(
                ActivityTransitionEvent.TransitionStatus.RESUMED, getClass().getName()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().post(new ActivityTransitionEvent(
                ActivityTransitionEvent.TransitionStatus.PAUSED, getClass().getName()));
    }

    @Override
    protected void onDestroy() {
        if (shouldRegisterBus()) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }
}
