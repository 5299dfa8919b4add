/*
 * Contract for work that RetrofitAsyncTask runs off the UI thread; its result goes to
 * onPostExecute.
 */
package com.altalin.altspacevr.task;

public interface RetrofitAsyncTaskCallback<DATA> {
    public DATA doInBackground();
    public void onPostExecute(DATA data);
}
