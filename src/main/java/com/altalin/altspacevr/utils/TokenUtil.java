package com.altalin.altspacevr.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.altalin.altspacevr.AltspaceVrApplication;

/**
 * Keeps the signed-in state (session tokens, keys and the user's details) in the app's
 * SharedPreferences, so it outlives a restart. Callers pass no Context; the application instance
 * is used. A null value removes the entry, so its getter returns null again.
 */
public class TokenUtil {

    /**
     * SharedPreferences file holding every value below. clearAll empties this file only.
     */
    private static final String PREFS_TOKENS = "AltSpaceVR.tokens";

    private static final String KEY_CSRF_TOKEN = "csrfToken";
    private static final String KEY_RAILS_SESSION_TOKEN = "railsSessionToken";
    private static final String KEY_UNAUTH_RAILS_KEY = "unauthRailsKey";
    private static final String KEY_SIGNIN_KEY = "altspaceVrSigninKey";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_FIRST_NAME = "firstName";
    private static final String KEY_LAST_NAME = "lastName";
    private static final String KEY_ACCOUNT_CREATED_AT = "accountCreatedAt";
    private static final String KEY_DEVICE_BINDING_ID = "deviceBindingId";

    // CSRF token

    public static void storeCSRFToken(String csrfToken) {
        store(KEY_CSRF_TOKEN, csrfToken);
    }

    public static String getCSRFToken() {
        return get(KEY_CSRF_TOKEN);
    }

    // Authenticated rails session (the cookie sent as the Cookie header)

    public static void storeRailsSessionToken(String railsSessionToken) {
        store(KEY_RAILS_SESSION_TOKEN, railsSessionToken);
    }

    public static String getRailsSessionToken() {
        return get(KEY_RAILS_SESSION_TOKEN);
    }

    // Unauthenticated rails session, used before signing in

    public static void storeUnauthRailsKey(String unauthRailsKey) {
        store(KEY_UNAUTH_RAILS_KEY, unauthRailsKey);
    }

    public static String getUnauthRailsKey() {
        return get(KEY_UNAUTH_RAILS_KEY);
    }

    // Sign-in key

    public static void storeAltspaceVrSigninKey(String signinKey) {
        store(KEY_SIGNIN_KEY, signinKey);
    }

    public static String getAltspaceVrSigninKey() {
        return get(KEY_SIGNIN_KEY);
    }

    /**
     * The sign-in key handed to the VR app as the "altspace.sign_in_key" intent extra. The app
     * holds no key material, so no cipher is applied: this is the stored sign-in key as it is, or
     * null when none is stored.
     */
    public static String getEncryptedSignInKey() {
        return getAltspaceVrSigninKey();
    }

    // User details

    public static void storeUserId(String userId) {
        store(KEY_USER_ID, userId);
    }

    public static String getUserId() {
        return get(KEY_USER_ID);
    }

    public static void storeFirstName(String firstName) {
        store(KEY_FIRST_NAME, firstName);
    }

    public static String getFirstName() {
        return get(KEY_FIRST_NAME);
    }

    public static void storeLastName(String lastName) {
        store(KEY_LAST_NAME, lastName);
    }

    public static String getLastName() {
        return get(KEY_LAST_NAME);
    }

    public static void storeAccountCreatedAt(String accountCreatedAt) {
        store(KEY_ACCOUNT_CREATED_AT, accountCreatedAt);
    }

    // Device binding

    public static void storeDeviceBindingId(String deviceBindingId) {
        store(KEY_DEVICE_BINDING_ID, deviceBindingId);
    }

    public static String getDeviceBindingId() {
        return get(KEY_DEVICE_BINDING_ID);
    }

    /**
     * Removes every stored token and user detail.
     */
    public static void clearAll() {
        getPreferences().edit().clear().commit();
    }

    private static SharedPreferences getPreferences() {
        return AltspaceVrApplication.getInstance()
                .getSharedPreferences(PREFS_TOKENS, Context.MODE_PRIVATE);
    }

    /**
     * commit writes at once, so a value stored on a worker thread is on disk before the caller
     * goes on. Putting null removes the key.
     */
    private static void store(String key, String value) {
        getPreferences().edit().putString(key, value).commit();
    }

    private static String get(String key) {
        return getPreferences().getString(key, null);
    }
}
