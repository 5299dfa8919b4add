package com.altalin.altspacevr.utils;

import android.content.Context;

import com.altalin.altspacevr.AltspaceVrRetrofitService;
import com.altalin.altspacevr.R;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import retrofit.ErrorHandler;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.JacksonConverter;
import retrofit.mime.TypedInput;

/**
 * Builds the Retrofit service on the endpoint in R.string.api_endpoint, with OkHttp as the client
 * and Jackson (the annotations the vo classes carry) as the converter.
 *
 * Every failure is turned into a java.lang.Error with a readable message:
 * - no answer (Kind.NETWORK): the R.string.network_error text, which the services compare with;
 * - an answer: "<status> <reason>: <body>", e.g. "401 Unauthorized: {...}", so callers can look
 *   for the status code or the server's text in it.
 * Blocking calls throw that Error. Asynchronous calls hand the callback a RetrofitError whose
 * message is the same text and whose getCause() is that Error (ApiService.isAuthError reads it).
 */
public class RetrofitAdapterUtil {

    private static final SELogUtil log = new SELogUtil(RetrofitAdapterUtil.class);

    public static AltspaceVrRetrofitService getRestService(Context context) {
        // The application context is kept by the error handler, so no activity is leaked by a
        // request that outlives it.
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(appContext.getString(R.string.api_endpoint))
                .setClient(new OkClient(new OkHttpClient()))
                .setConverter(new JacksonConverter())
                .setErrorHandler(new AltspaceVrErrorHandler(appContext))
                .build();

        return restAdapter.create(AltspaceVrRetrofitService.class);
    }

    /**
     * Never returns the RetrofitError itself: Retrofit then wraps the returned Error for
     * callbacks, which gives them a cause with a message.
     */
    private static class AltspaceVrErrorHandler implements ErrorHandler {

        private final Context mContext;

        AltspaceVrErrorHandler(Context context) {
            mContext = context;
        }

        @Override
        public Throwable handleError(RetrofitError cause) {
            Response response = cause.getResponse();

            if (cause.getKind() == RetrofitError.Kind.NETWORK || response == null) {
                log.d("request failed without an answer: " + cause.getUrl(), cause.getMessage());
                if (cause.getKind() == RetrofitError.Kind.NETWORK) {
                    return new Error(mContext.getString(R.string.network_error), cause);
                }
                // UNEXPECTED (or a conversion error without a response): keep its own message,
                // never null, so callers can search it.
                String message = cause.getMessage() != null ? cause.getMessage() : cause.getKind().name();
                return new Error(message, cause);
            }

            StringBuilder message = new StringBuilder();
            message.append(response.getStatus());
            if (response.getReason() != null && response.getReason().length() > 0) {
                message.append(' ').append(response.getReason());
            }
            String body = readBody(response.getBody());
            if (body != null && body.length() > 0) {
                message.append(": ").append(body);
            }
            log.d("request failed: " + cause.getUrl(), message.toString());
            return new Error(message.toString(), cause);
        }

        /**
         * Retrofit has already read an error body into memory, so reading it here does not touch
         * the network. Returns null when there is no body or it cannot be read.
         */
        private static String readBody(TypedInput body) {
            if (body == null) {
                return null;
            }
            InputStream in = null;
            try {
                in = body.in();
                Reader reader = new InputStreamReader(in, "UTF-8");
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[512];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, read);
                }
                return text.toString();
            } catch (IOException e) {
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }
}
