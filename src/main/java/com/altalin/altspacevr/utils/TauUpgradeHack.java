/*
 * Fetches a notice from the URL in a string resource, maps the JSON onto NagInfo with Jackson, and
 * shows it in a dialog. The request, with retries, runs in an AsyncTask's background step, and the
 * dialog is built in onPostExecute on the UI thread. A failed request, a non-successful response
 * or JSON that does not map gives a null NagInfo, and then nothing is shown. The task starts
 * immediately and is returned, so the caller can keep or cancel it.
 */
package com.altalin.altspacevr.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.altalin.altspacevr.R;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class TauUpgradeHack {
    /**
     * Jackson fills these public fields by name. By default Jackson rejects unknown properties
     * with an IOException, which here leaves the NagInfo null. link may be absent.
     */
    public static class NagInfo {
        public String title;
        public String message;
        public String link;
    }

    public static AsyncTask<String, Void, NagInfo> ShowNagIfAvailable(final Activity activity) {
        final AsyncTask<String, Void, NagInfo> t = new AsyncTask<String, Void, NagInfo>() {
            @Override
            protected NagInfo doInBackground(String... params) {
                // res is null when every try threw, and a 4xx or a lasting 5xx response fails
                // isSuccessful, so no dialog follows.
                Response res = responseForUrl(activity.getString(R.string.upgrade_notice_url), "GET");
                NagInfo nagInfo = null;
                if (res != null && res.isSuccessful()) {
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        // The whole body is read as one string, and a parse failure is swallowed,
                        // leaving nagInfo null.
                        nagInfo = mapper.readValue(res.body().string(), NagInfo.class);
                    } catch (IOException e) {
                    }
                }
                return nagInfo;
            }

            @Override
            protected void onPostExecute(final NagInfo nagInfo) {
                if (nagInfo == null) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // The dialog is tied to the activity passed in. The OK button opens the link
                // through an ACTION_VIEW intent when one was given and otherwise just dismisses.
                builder.setTitle(nagInfo.title)
                        .setMessage(nagInfo.message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // go to link if it exists
                                if (nagInfo.link != null) {
                                    Uri uri = Uri.parse(nagInfo.link);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    activity.startActivity(intent);
                                }
                            }
                        })
                        .show();
            }
        };
        t.execute();
        return t;
    }

    // Retries up to 5 times unless the response is successful or a client (4xx) error
    private static Response responseForUrl(String url, String httpMethod) {
        // Holds the last response received, or null if every try threw.
        Response res = null;
        OkHttpClient okHttp = new OkHttpClient();

        int tries = 0;
        while (tries < 5) {
            try {
                Request.Builder requestBuilder = new Request.Builder()
                        .url(url)
                        .method(httpMethod, null);
                res = okHttp.newCall(requestBuilder.build()).execute();
                // Breaks on 2xx and on 4xx, so only other codes (such as 5xx) and I/O errors lead
                // to another try.
                if (res.isSuccessful() || (res.code() >= 400 && res.code() < 500)) {
                    break;
                }
            } catch (IOException ex) {
                // network error, retry
            }
            try {
                // Across five failed tries the waits add up to 30 seconds, on top of the request
                // time.
                Thread.sleep(1000 * tries * tries); // wait progressively longer (0, 1, 4, 9, 16 seconds)
            } catch (InterruptedException ex) {
                // Interruption ends the retries, and the last response, or null, is returned.
                break;
            }
            tries++;
        }
        return res;
    }
}
