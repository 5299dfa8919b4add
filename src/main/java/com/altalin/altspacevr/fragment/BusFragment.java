package com.altalin.altspacevr.fragment;

import android.app.Fragment;

import de.greenrobot.event.EventBus;

/**
 * Registers the fragment's onEvent handlers on the default bus while it is started.
 */
public abstract class BusFragment extends Fragment {

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
