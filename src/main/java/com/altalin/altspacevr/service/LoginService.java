/*
 * Runs the account and device-binding requests of a REST service through Retrofit and reports each
 * outcome to the rest of the app as a greenrobot EventBus event. Most public methods start one
 * request inside a RetrofitAsyncTask, parse or receive a value object, save tokens and ids through
 * TokenUtil, and post either a success event or an ApiErrorEvent. Calls are chained through that
 * stored state: a sign-in saves the session cookie and then reads it back to call getSession. The
 * mSessionQueryForBindingsUpdate flag, set by the sign-in-key path, makes the next successful
 * getSession also run updateDeviceBindings. Two methods instead block the caller on an AsyncTask
 * and return their value directly.
 */
package com.altalin.altspacevr.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.altalin.altspacevr.AltspaceVrRetrofitService;
import com.altalin.altspacevr.R;
import com.altalin.altspacevr.activities.MainActivity;
import com.altalin.altspacevr.event.ApiErrorEvent;
import com.altalin.altspacevr.event.DeviceBindingsCreatedEvent;
import com.altalin.altspacevr.event.DeviceBindingsUpdatedEvent;
import com.altalin.altspacevr.event.ForgotPasswordEvent;
import com.altalin.altspacevr.event.GetSessionEvent;
import com.altalin.altspacevr.event.RegisteredEvent;
import com.altalin.altspacevr.event.SignedInEvent;
import com.altalin.altspacevr.event.SignedInWithSigninKeyEvent;
import com.altalin.altspacevr.event.UnauthSessionEvent;
import com.altalin.altspacevr.event.UserInfoUpdatedEvent;
import com.altalin.altspacevr.task.RetrofitAsyncTask;
import com.altalin.altspacevr.task.RetrofitAsyncTaskCallback;
import com.altalin.altspacevr.utils.ApiUtil;
import com.altalin.altspacevr.utils.DeviceUtil;
import com.altalin.altspacevr.utils.RetrofitAdapterUtil;
import com.altalin.altspacevr.utils.SELogUtil;
import com.altalin.altspacevr.utils.TokenUtil;
import com.altalin.altspacevr.vo.AuthenticatedSessionVo;
import com.altalin.altspacevr.vo.DeviceBindingsVo;
import com.altalin.altspacevr.vo.ForgotPasswordVo;
import com.altalin.altspacevr.vo.RegisteredVo;
import com.altalin.altspacevr.vo.SessionVo;
import com.altalin.altspacevr.vo.SignedInVo;
import com.altalin.altspacevr.vo.SignedInWithSigninKeyVo;
import com.altalin.altspacevr.vo.UserInfoUpdatedVo;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Callers learn outcomes from EventBus events, except the two Synchronous methods, which return
 * values, and deleteDeviceBindings and setInitialSpaceSid, which post none.
 */
public class LoginService {

    private SELogUtil log = new SELogUtil(LoginService.class);

    private Context                 mContext;
    private EventBus                mEventBus;
    /**
     * Retrofit interface taken from RetrofitAdapterUtil; methods given a Callback argument return
     * at once and answer later in success or failure, while the others block and hand back the
     * Response or object directly.
     */
    private AltspaceVrRetrofitService mService;
    /**
     * One-shot request set by the sign-in-key path from its updateBindingsOnSuccess argument and
     * consumed by the next getSession that returns data, which then calls updateDeviceBindings and
     * clears it. A failed getSession leaves it set for the following one.
     */
    private boolean                 mSessionQueryForBindingsUpdate = false;

    /**
     * The context is kept for strings, device ids and starting MainActivity; events go to the
     * default EventBus, so every subscriber registered there receives them.
     */
    public LoginService(Context context){
        mContext = context;
        mService = RetrofitAdapterUtil.getRestService(context);
        mEventBus = EventBus.getDefault();
    }

    /**
     * Requests a fresh unauthenticated session and attaches the session cookie from the response
     * headers to the parsed SessionVo before posting it as UnauthSessionEvent. Only a caught Error
     * yields null and the network_error ApiErrorEvent.
     */
    public void getUnauthSession(){
        new RetrofitAsyncTask<SessionVo>().execute(new RetrofitAsyncTaskCallback<SessionVo>() {

            @Override
            public SessionVo doInBackground() {
                SessionVo sessionVo = null;
                Response response = null;
                try {
                    response = mService.getUnauthSession();
                    ObjectMapper objectMapper = new ObjectMapper();
                    sessionVo = new SessionVo();
                    try {
                        // If parsing fails, the empty SessionVo built just above is kept, so the
                        // event still carries the cookie but no authenticity token.
                        sessionVo = objectMapper.readValue(response.getBody().in(), SessionVo.class);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    sessionVo.unauthenticatedRailsSessionToken = ApiUtil.getCookieFromHeaders(response.getHeaders());
                } catch (Error e) {
                    e.printStackTrace();
                    return null;
                }
                return sessionVo;
            }

            @Override
            public void onPostExecute(SessionVo data) {
                if (data != null) {
                    mEventBus.post(new UnauthSessionEvent(data));
                }else{
                    mEventBus.post(new ApiErrorEvent(mContext.getString(R.string.network_error)));
                }
            }
        });

    }

    /**
     * Fetches device bindings synchronously. Network failures are also
     * published as an ApiErrorEvent.
     */
    public DeviceBindingsVo getDeviceBindingsSynchronous(){
        // get() blocks the calling thread until the AsyncTask finishes. The result is the parsed
        // bindings with error false, a vo with error true when any step threw, or null when the
        // bindings request threw an Error or get() itself failed.
        try {

                return new AsyncTask<Void, ApiErrorEvent, DeviceBindingsVo>() {
                    @Override
                    protected DeviceBindingsVo doInBackground(Void... params) {
                        SessionVo sessionVo = null;
                        Response response = null;
                        try {
                            // An unauthenticated session is fetched first so that its authenticity
                            // token and session token can go into the bindings request, together
                            // with the device id, signed device id and device type.
                            response = mService.getUnauthSession();
                            ObjectMapper objectMapper = new ObjectMapper();
                            sessionVo = new SessionVo();
                            try {
                                sessionVo = objectMapper.readValue(response.getBody().in(), SessionVo.class);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Unlike the other parse steps, a session parse failure is
                                // rethrown. It reaches the Throwable handler below, which
                                // publishes the network error and returns a vo with error true.
                                throw e;
                            }

                            try {
                                response = mService.fetchDeviceBindingsSynchronous(sessionVo.authenticity_token,
                                        sessionVo.unauthenticatedRailsSessionToken,
                                        DeviceUtil.getDeviceId(mContext),
                                        DeviceUtil.getSignedDeviceId(mContext),
                                        DeviceUtil.getDeviceType());
                            }catch(Error e){
                                e.printStackTrace();
                                log.d("no device bindings found");
                                // Null here makes get() return null, and so the method returns
                                // null too, with no event posted.
                                return null;
                            }
                            ObjectMapper bindingsMapper = new ObjectMapper();

                            DeviceBindingsVo deviceBindingsVo = new DeviceBindingsVo();
                            try {
                                // A failed bindings parse keeps the empty vo, whose binding id is
                                // then stored as it stands.
                                deviceBindingsVo = bindingsMapper.readValue(response.getBody().in(), DeviceBindingsVo.class);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // The saved binding id is what updateDeviceBindings and
                            // deleteDeviceBindings later read back through
                            // TokenUtil.getDeviceBindingId.
                            TokenUtil.storeDeviceBindingId(deviceBindingsVo.user_device_binding_id);
                            deviceBindingsVo.error = false;

                            return deviceBindingsVo;
                        } catch (Throwable throwable) {
                            // Only a throwable whose message equals the network_error string, or
                            // an IOException such as the rethrown parse failure, posts an event.
                            // Any other failure returns the error vo silently.
                            if(mContext.getString(R.string.network_error).equals(throwable.getMessage())
                                    || throwable instanceof IOException){
                                // publishProgress hands the event to onProgressUpdate, which
                                // AsyncTask runs on the main thread, where it is posted to the
                                // bus.
                                publishProgress(new ApiErrorEvent(mContext.getString(R.string.network_error)));
                            }
                            DeviceBindingsVo errorVo = new DeviceBindingsVo();
                            errorVo.error = true;
                            return errorVo;
                        }
                    }

                    @Override
                    protected void onProgressUpdate(ApiErrorEvent... values) {
                        mEventBus.post(values[0]);
                    }
                }.execute().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
            // ExecutionException and Error both post their message as an ApiErrorEvent before
            // falling through to return null. An interruption returns null with no event.
            mEventBus.post(new ApiErrorEvent(e.getLocalizedMessage()));
        } catch (Error e) {
            mEventBus.post(new ApiErrorEvent(e.getLocalizedMessage()));
        }

        return null;
    }

    /**
     * Fetches a new unauthenticated session, stores its CSRF token and session cookie, then
     * creates device bindings with them for the stored user id. The outcome arrives as the events
     * that createDeviceBindings posts.
     */
    public void startSessionForBindingsCreate(){
        new RetrofitAsyncTask<SessionVo>().execute(new RetrofitAsyncTaskCallback<SessionVo>() {

            @Override
            public SessionVo doInBackground() {
                SessionVo sessionVo = null;
                Response response = mService.getUnauthSession();
                ObjectMapper objectMapper = new ObjectMapper();
                sessionVo = new SessionVo();
                try {
                    sessionVo = objectMapper.readValue(response.getBody().in(), SessionVo.class);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The cookie is attached after parsing, so it is present even when the body could
                // not be read into the vo.
                sessionVo.unauthenticatedRailsSessionToken = ApiUtil.getCookieFromHeaders(response.getHeaders());
                return sessionVo;
            }

            @Override
            public void onPostExecute(SessionVo data) {
                // The tokens are stored and also passed straight to createDeviceBindings, which
                // uses the arguments rather than reading them back from TokenUtil.
                TokenUtil.storeCSRFToken(data.authenticity_token);
                TokenUtil.storeUnauthRailsKey(data.unauthenticatedRailsSessionToken);
                createDeviceBindings(data.authenticity_token, data.unauthenticatedRailsSessionToken, TokenUtil.getUserId());
            }
        });
    }

    /**
     * Loads the authenticated session for the given token and stores its CSRF token and the token
     * itself. Success posts GetSessionEvent; a caught Error gives null and the network_error
     * ApiErrorEvent.
     */
    public void getSession(final String authenticatedRailsSessionToken){
        new RetrofitAsyncTask<AuthenticatedSessionVo>().execute(new RetrofitAsyncTaskCallback<AuthenticatedSessionVo>() {

            @Override
            public AuthenticatedSessionVo doInBackground() {
                AuthenticatedSessionVo sessionVo = null;
                Response response = null;
                try {
                    response = mService.getSession(authenticatedRailsSessionToken);
                    ObjectMapper objectMapper = new ObjectMapper();
                    sessionVo = new AuthenticatedSessionVo();
                    try {
                        sessionVo = objectMapper.readValue(response.getBody().in(), AuthenticatedSessionVo.class);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // This stored CSRF token is the one that updateDeviceBindings, updateUserInfo
                    // and setInitialSpaceSid read from TokenUtil. If parsing failed, it is the
                    // empty vo's token.
                    TokenUtil.storeCSRFToken(sessionVo.authenticity_token);
                    TokenUtil.storeRailsSessionToken(authenticatedRailsSessionToken);
                } catch (Error e) {
                    e.printStackTrace();
                    return null;
                }
                return sessionVo;
            }

            @Override
            public void onPostExecute(AuthenticatedSessionVo data) {
                if(data != null) {
                    // Runs the binding update requested by the sign-in-key path, then clears the
                    // flag so that only this one session load triggers it. The update starts after
                    // this session's CSRF token was stored, and its request reads that token.
                    if(mSessionQueryForBindingsUpdate){
                        updateDeviceBindings();
                        mSessionQueryForBindingsUpdate = false;
                    }
                    mEventBus.post(new GetSessionEvent(data));
                } else{
                    mEventBus.post(new ApiErrorEvent(mContext.getString(R.string.network_error)));
                }
            }
        });
    }

    /**
     * Signs in with email and password. The request uses the Callback form, so doInBackground
     * returns null at once; the real result comes through success, which calls onPostExecute
     * itself.
     */
    public void signIn(final String csrfToken, final String unauthenticatedRailsSessionToken, final String email, final String password){


        new RetrofitAsyncTask<SignedInVo>().execute(new RetrofitAsyncTaskCallback<SignedInVo>() {

            @Override
            public SignedInVo doInBackground() {
                mService.signIn(csrfToken, unauthenticatedRailsSessionToken, csrfToken, email, password, new Callback<SignedInVo>() {
                    @Override
                    public void success(SignedInVo signedInVo, Response response) {
                        log.d("signin status: " + response.getStatus());
                        // The authenticated session cookie is stored before onPostExecute runs,
                        // because onPostExecute reads it back from TokenUtil to call getSession.
                        signedInVo.authenticatedRailsSessionToken = ApiUtil.getCookieFromHeaders(response.getHeaders());
                        TokenUtil.storeAltspaceVrSigninKey(signedInVo.signin_key);
                        TokenUtil.storeRailsSessionToken(signedInVo.authenticatedRailsSessionToken);
                        onPostExecute(signedInVo);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Failures post the Retrofit error message, and no SignedInEvent follows.
                        EventBus.getDefault().post(new ApiErrorEvent(error.getLocalizedMessage()));
                    }
                });

                return null;
            }

            @Override
            public void onPostExecute(SignedInVo signedInVo) {
                // The null from doInBackground posts nothing. The vo from success starts
                // getSession and posts SignedInEvent without waiting for the session load.
                if (signedInVo != null) {
                    getSession(TokenUtil.getRailsSessionToken());
                    mEventBus.post(new SignedInEvent(signedInVo));
                }
            }
        });
    }

    /**
     * Creates bindings for this device under the given user id. As in signIn, doInBackground's own
     * result is null and success drives onPostExecute, storing the new binding id first.
     */
    public void createDeviceBindings(final String csrfToken,
                                     final String unauthenticatedRailsSessionToken, final String userId){

        new RetrofitAsyncTask<DeviceBindingsVo>().execute(new RetrofitAsyncTaskCallback<DeviceBindingsVo>() {

            @Override
            public DeviceBindingsVo doInBackground() {
                mService.createDeviceBindings(csrfToken, unauthenticatedRailsSessionToken,
                        userId, DeviceUtil.getDeviceId(mContext), DeviceUtil.getDeviceType(), new Callback<DeviceBindingsVo>() {
                    @Override
                    public void success(DeviceBindingsVo deviceBindingsVo, Response response) {
                        TokenUtil.storeDeviceBindingId(deviceBindingsVo.user_device_binding_id);
                        onPostExecute(deviceBindingsVo);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A failure whose message contains 201 or 422 is still treated as a
                        // creation and posts DeviceBindingsCreatedEvent with null, so subscribers
                        // must accept a null vo. The match is a substring test, so any message
                        // containing those digits qualifies.
                        if(error.getLocalizedMessage().contains("201")
                                || error.getLocalizedMessage().contains("422")){
                            mEventBus.post(new DeviceBindingsCreatedEvent(null));
                        }else{
                            EventBus.getDefault().post(new ApiErrorEvent(error.getLocalizedMessage()));
                        }

                    }
                });

                return null;
            }

            @Override
            public void onPostExecute(DeviceBindingsVo deviceBindingsVo) {
                // The task's own null result posts nothing; success() calls this with the answer.
                if (deviceBindingsVo != null) {
                    mEventBus.post(new DeviceBindingsCreatedEvent(deviceBindingsVo));
                }
            }
        });


    }

    /**
     * Updates the stored binding with the CSRF token, session token, binding id and user id, all
     * read from TokenUtil, so a session and a binding must already be stored.
     */
    public void updateDeviceBindings(){
        new RetrofitAsyncTask<DeviceBindingsVo>().execute(new RetrofitAsyncTaskCallback<DeviceBindingsVo>() {

            @Override
            public DeviceBindingsVo doInBackground() {
                try {
                    mService.updateDeviceBindings(TokenUtil.getCSRFToken(),
                            TokenUtil.getRailsSessionToken(),
                            TokenUtil.getDeviceBindingId(),
                            TokenUtil.getUserId());
                } catch (Error error){
                    // Only a message containing 401 returns null and opens MainActivity with
                    // logOut true, posting no event. Other caught Errors fall through to the empty
                    // vo and still post DeviceBindingsUpdatedEvent.
                    if(error.getLocalizedMessage().contains("401")){
                        log.d("updateDeviceBindings : 401");
                        Intent intent = new Intent(mContext, MainActivity.class);
                        intent.putExtra("logOut", true);
                        mContext.startActivity(intent);
                        return null;
                    }
                }
                return new DeviceBindingsVo();
            }

            @Override
            public void onPostExecute(DeviceBindingsVo deviceBindingsVo) {
                if (deviceBindingsVo != null) {
                    mEventBus.post(new DeviceBindingsUpdatedEvent());
                }
            }
        });
    }

    /**
     * Deletes the stored binding. doInBackground returns null on every path, and onPostExecute
     * clears every stored token whatever the delete did.
     */
    public void deleteDeviceBindings(final String csrfToken, final String railsSessionToken){
        new RetrofitAsyncTask<DeviceBindingsVo>().execute(new RetrofitAsyncTaskCallback<DeviceBindingsVo>() {

            @Override
            public DeviceBindingsVo doInBackground() {
                try {
                    mService.deleteDeviceBindings(csrfToken, railsSessionToken, TokenUtil.getDeviceBindingId());
                } catch (Error error){
                    // On a 401 the context is cast to MainActivity to call logIn, so the service
                    // must then have been built with a MainActivity. The tokens are still cleared
                    // afterward.
                    if(error.getLocalizedMessage().contains("401")){
                        log.d("deleteDeviceBindings : 401");
                        ((MainActivity)mContext).logIn();
                    }
                }
                return null;
            }

            @Override
            public void onPostExecute(DeviceBindingsVo deviceBindingsVo) {
                TokenUtil.clearAll();
            }
        });
    }

    /**
     * Signs in with a stored sign-in key instead of a password. updateBindingsOnSuccess decides
     * whether the session load that follows also updates the device binding.
     */
    public void signIn(final String csrfToken,
                       final String unauthenticatedRailsSessionToken,
                       final String signInKey,
                       final boolean updateBindingsOnSuccess){
        new RetrofitAsyncTask<SignedInWithSigninKeyVo>().execute(new RetrofitAsyncTaskCallback<SignedInWithSigninKeyVo>() {

            @Override
            public SignedInWithSigninKeyVo doInBackground() {
                Response response = null;
                try {
                    // This is the blocking form of signIn, so the Response is parsed here rather
                    // than in a callback.
                    response = mService.signIn(csrfToken, unauthenticatedRailsSessionToken, csrfToken, signInKey);
                } catch(Error error) {
                    // Three message substrings count as an authentication failure and trigger the
                    // log-out intent. Any other failure returns a vo without a user.
                    if (error.getLocalizedMessage().contains("401")
                            || error.getLocalizedMessage().contains("need to sign in or sign up")
                            || error.getLocalizedMessage().contains("Failed to Login")) {
                        log.d("401 while signing in with Signin key");
                        Intent intent = new Intent(mContext, MainActivity.class);
                        intent.putExtra("logOut", true);
                        mContext.startActivity(intent);
                        return null;
                    }
                    return new SignedInWithSigninKeyVo();
                }

                ObjectMapper objectMapper = new ObjectMapper();
                SignedInWithSigninKeyVo signedInWithSigninKeyVo = new SignedInWithSigninKeyVo();
                try {
                    // If parsing fails, the empty vo has no user, so onPostExecute posts the
                    // network error even though the request itself succeeded.
                    signedInWithSigninKeyVo = objectMapper.readValue(response.getBody().in(), SignedInWithSigninKeyVo.class);
                    if (signedInWithSigninKeyVo.user != null) {
                        TokenUtil.storeFirstName(signedInWithSigninKeyVo.user.first_name);
                        TokenUtil.storeLastName(signedInWithSigninKeyVo.user.last_name);
                        TokenUtil.storeUserId(signedInWithSigninKeyVo.user.user_id);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The session cookie is stored whether or not parsing worked; on the success path
                // onPostExecute reads it back and passes it to getSession.
                TokenUtil.storeRailsSessionToken(ApiUtil.getCookieFromHeaders(response.getHeaders()));
                return signedInWithSigninKeyVo;
            }

            @Override
            public void onPostExecute(SignedInWithSigninKeyVo signedInWithSigninKeyVo) {
                // A null result posts no event at all; one without a user posts the network error.
                if (signedInWithSigninKeyVo != null && signedInWithSigninKeyVo.user != null) {
                    TokenUtil.storeUserId(signedInWithSigninKeyVo.user.user_id);
                    // The flag must be set before getSession starts, because that call's
                    // onPostExecute reads it.
                    mSessionQueryForBindingsUpdate = updateBindingsOnSuccess;
                    getSession(TokenUtil.getRailsSessionToken());
                    mEventBus.post(new SignedInWithSigninKeyEvent(signedInWithSigninKeyVo));
                } else if (signedInWithSigninKeyVo != null) {
                    mEventBus.post(new ApiErrorEvent(mContext.getString(R.string.network_error)));
                }
            }
        });
    }

    /**
     * Blocks the caller until the background check returns the service's signin_key_usable answer.
     * An interruption or a failure inside the task is caught and gives false.
     */
    public boolean checkSignInKeyValidSynchronous(final String altspaceVrSigninKey){
        try {
            return new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return mService.checkSignInKeyValid(altspaceVrSigninKey).signin_key_usable;
                }
            }.execute().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Registers a new account. success stores the new user id, puts the session cookie only on the
     * RegisteredVo and not in TokenUtil, then posts RegisteredEvent through onPostExecute.
     */
    public void signUp(final String csrfToken,
                       final String unauthenticatedRailsSessionToken,
                       final String firstName,
                       final String lastName,
                       final String username,
                       final String email,
                       final String password,
                       final String passwordConfirmation,
                       final boolean emailOptIn,
                       final boolean agreeTos){

        new RetrofitAsyncTask<RegisteredVo>().execute(new RetrofitAsyncTaskCallback<RegisteredVo>() {

            @Override
            public RegisteredVo doInBackground() {
                mService.register(csrfToken, unauthenticatedRailsSessionToken, csrfToken, firstName, lastName, username,
                        email, password, passwordConfirmation, emailOptIn, agreeTos, new Callback<RegisteredVo>() {
                    @Override
                    public void success(RegisteredVo registeredVo, Response response) {
                        registeredVo.authenticatedRailsSessionToken = ApiUtil.getCookieFromHeaders(response.getHeaders());
                        TokenUtil.storeUserId(registeredVo.user_id);
                        onPostExecute(registeredVo);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        EventBus.getDefault().post(new ApiErrorEvent(error.getLocalizedMessage()));
                    }
                });

                return null;
            }

            @Override
            public void onPostExecute(RegisteredVo registered) {
                // The task's own null result posts nothing; success() calls this with the answer.
                if (registered != null) {
                    mEventBus.post(new RegisteredEvent(registered));
                }
            }
        });
    }

    /**
     * Updates the profile fields for userId with the stored CSRF and session tokens; the three
     * trailing false arguments are fixed for every call. On success the cookie from the response
     * replaces the stored session token, so later calls use the session returned here.
     */
    public void updateUserInfo(final String userId,
                               final String firstName,
                               final String lastName,
                               final String username,
                               final String email,
                               final String password,
                               final boolean emailOptIn){
        new RetrofitAsyncTask<UserInfoUpdatedVo>().execute(new RetrofitAsyncTaskCallback<UserInfoUpdatedVo>() {

            @Override
            public UserInfoUpdatedVo doInBackground() {
                mService.updateUserInfo(TokenUtil.getCSRFToken(), TokenUtil.getRailsSessionToken(),
                        userId, firstName, lastName, username, email, password, emailOptIn, false, false,
                        false, new Callback<UserInfoUpdatedVo>() {
                            @Override
                            public void success(UserInfoUpdatedVo userInfoUpdatedVo, Response response) {
                                TokenUtil.storeRailsSessionToken(ApiUtil.getCookieFromHeaders(response.getHeaders()));
                                onPostExecute(userInfoUpdatedVo);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // A 204 response carries no body, so Retrofit reports it as a
                                // failure. It is turned into an empty vo and handled as success.
                                // Other failures post an ApiErrorEvent.
                                if(error.getLocalizedMessage().contains("204")){
                                    onPostExecute(new UserInfoUpdatedVo());
                                }else{
                                    EventBus.getDefault().post(new ApiErrorEvent(error.getLocalizedMessage()));
                                }
                            }
                        });

                return null;
            }

            @Override
            public void onPostExecute(UserInfoUpdatedVo updated) {
                if (updated != null) {
                    mEventBus.post(new UserInfoUpdatedEvent(updated));
                }
            }
        });
    }

    /**
     * Sends the initial space sid for the user and posts no event on either success or failure. A
     * caught Error is logged, and one whose message contains 401 also opens MainActivity with
     * logOut true.
     */
    public void setInitialSpaceSid(final String userId, final String initialSpaceSid){
        new RetrofitAsyncTask<UserInfoUpdatedVo>().execute(new RetrofitAsyncTaskCallback<UserInfoUpdatedVo>() {

            @Override
            public UserInfoUpdatedVo doInBackground() {
                try {
                    mService.setInitialSpaceSid(TokenUtil.getCSRFToken(), TokenUtil.getRailsSessionToken(),
                            userId, initialSpaceSid);
                }catch(Error e){
                    log.d("Error setting initial space sid: " + e.getLocalizedMessage());
                    if(e.getLocalizedMessage().contains("401")){
                        Intent intent = new Intent(mContext, MainActivity.class);
                        intent.putExtra("logOut", true);
                        mContext.startActivity(intent);
                    }
                }

                return null;
            }

            @Override
            public void onPostExecute(UserInfoUpdatedVo updated) {
            }
        });

    }

    /**
     * Requests a password reset for the email. Unlike the other Callback methods, success posts
     * ForgotPasswordEvent directly rather than through onPostExecute, which stays empty.
     */
    public void forgotPassword(final String csrfToken, final String unauthenticatedRailsSessionToken, final String email){
        new RetrofitAsyncTask<ForgotPasswordVo>().execute(new RetrofitAsyncTaskCallback<ForgotPasswordVo>() {

            @Override
            public ForgotPasswordVo doInBackground() {
                mService.forgotPassword(csrfToken, unauthenticatedRailsSessionToken, csrfToken, email, new Callback<ForgotPasswordVo>() {
                    @Override
                    public void success(ForgotPasswordVo forgotPasswordVo, Response response) {
                        mEventBus.post(new ForgotPasswordEvent(forgotPasswordVo));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        EventBus.getDefault().post(new ApiErrorEvent(error.getLocalizedMessage()));
                    }
                });

                return null;
            }

            @Override
            public void onPostExecute(ForgotPasswordVo forgotPasswordVo) {

            }
        });
    }
}
