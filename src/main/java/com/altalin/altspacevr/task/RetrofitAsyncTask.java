package com.altalin.altspacevr.task;

import android.os.AsyncTask;

/**
 * Utility to run network requests from an Activity using an (AsyncTask): the callback's work runs
 *   in the background and its result is handed back to the callback on the UI thread.
 */
public class RetrofitAsyncTask<DATA> extends AsyncTask<RetrofitAsyncTaskCallback<DATA>, DATA, DATA> {

    private RetrofitAsyncTaskCallback<DATA> mCallback;

    @Override
    protected DATA doInBackground(RetrofitAsyncTaskCallback<DATA>... params) {
        // Only the first callback passed to execute is used; it is kept in a field so
        // onPostExecute can reach it on the UI thread.
        mCallback = params[0];
        return mCallback.doInBackground();
    }

    @Override
    protected void onPostExecute(DATA data) {
        mCallback.onPostExecute(data);
    }
}
