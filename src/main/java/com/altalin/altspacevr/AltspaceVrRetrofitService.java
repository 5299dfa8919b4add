/*
 * Describes the remote web API for Retrofit, which builds the implementation at runtime; each
 * annotated method maps to one HTTP request, and its JSON reply is parsed into the named value
 * object. Methods whose last parameter is a Callback run asynchronously and hand the parsed body
 * or error to that callback, which on Android defaults to the main thread. Methods returning
 * Response or a value object block the calling thread, so they must not run on the Android main
 * thread. Authenticated calls send the session string in the Cookie header, and every POST, PATCH
 * and DELETE also carries an X-CSRF-Token header.
 */
package com.altalin.altspacevr;

import com.altalin.altspacevr.vo.CallVo;
import com.altalin.altspacevr.vo.CallsVo;
import com.altalin.altspacevr.vo.DeviceBindingsVo;
import com.altalin.altspacevr.vo.EventsVo;
import com.altalin.altspacevr.vo.FollowersVo;
import com.altalin.altspacevr.vo.FollowingVo;
import com.altalin.altspacevr.vo.ForgotPasswordVo;
import com.altalin.altspacevr.vo.FriendshipsVo;
import com.altalin.altspacevr.vo.HangoutTemplatesVo;
import com.altalin.altspacevr.vo.HomeItemsVo;
import com.altalin.altspacevr.vo.PhotosVo;
import com.altalin.altspacevr.vo.RegisteredVo;
import com.altalin.altspacevr.vo.SignInKeyUsableVo;
import com.altalin.altspacevr.vo.SignedInVo;
import com.altalin.altspacevr.vo.SpacesVo;
import com.altalin.altspacevr.vo.UserInfoUpdatedVo;
import com.altalin.altspacevr.vo.UserVo;
import com.altalin.altspacevr.vo.UsersVo;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface AltspaceVrRetrofitService {
    /**
     * With userId "42" this requests /api/users/42.json and parses UsersVo, whereas getUserDetails
     * requests /api/users/42 without the suffix and parses a single UserVo.
     */
    @GET("/api/users/{user_id}.json")
    void getUser(@Header("Cookie") String token, @Path("user_id") String userId, Callback<UsersVo> callback);

    @GET("/api/users/{user-id}")
    void getUserDetails(@Header("Cookie") String token, @Path("user-id") String userId, Callback<UserVo> callback);

    /**
     * Hits the same endpoint as getMe, but blocks and returns the raw Response, so the caller
     * inspects status and body itself instead of receiving a parsed UsersVo.
     */
    @GET("/api/users/me")
    Response isUserLoggedIn(@Header("Cookie") String token);

    @GET("/api/users/me")
    void getMe(@Header("Cookie") String token, Callback<UsersVo> callback);

    /**
     * Followers and following differ only in the last path segment and in the value object the
     * reply is mapped to.
     */
    @GET("/api/users/{user_id}/connections/followers")
    void getFollowers(@Header("Cookie") String token, @Path("user_id") String userId,
                      Callback<FollowersVo> callback);

    @GET("/api/users/{user_id}/connections/following")
    void getFollowing(@Header("Cookie") String token, @Path("user_id") String userId,
                      Callback<FollowingVo> callback);

    /**
     * Sends the cookie but no user id, and parses the reply into the same UsersVo shape as getUser
     * and getMe.
     */
    @GET("/api/users/online.json")
    void getOnlineUsers(@Header("Cookie") String token, Callback<UsersVo> callback);

// Login / Registration
    @GET("/api/session.json")
    Response getUnauthSession();

    /**
     * The getUnauthSession declared just above omits the Cookie header, while this variant sends
     * the existing session string. Both return the unparsed Response, so headers and body stay
     * available to the caller.
     */
    @GET("/api/session.json")
    Response getSession(@Header("Cookie") String token);

    /**
     * Signs in with a single key instead of an email and password, blocking until the server
     * answers. The token is sent twice, as the X-CSRF-Token header and as the authenticity_token
     * form field, each taken from its own argument.
     */
    @FormUrlEncoded
    @Headers({
            "Content-Type:application/x-www-form-urlencoded; charset=UTF-8",
            "Accept: application/json, text/javascript, */*; q=0.01",
            "Origin: coui://resources"
    })
    @POST("/users/sign_in.json")
    Response signIn(
            @Header("X-CSRF-Token") String token,
            @Header("Cookie") String sessionToken,
            @Field("authenticity_token") String authenticityToken,
            @Field("signin_key") String signInKey);

    /**
     * Java picks this overload by its argument list. The email and password go out as the
     * user[email] and user[password] form fields, and the reply reaches the callback as
     * SignedInVo.
     */
    @FormUrlEncoded
    @Headers({
            "Content-Type:application/x-www-form-urlencoded; charset=UTF-8",
            "Accept: application/json, text/javascript, */*; q=0.01",
            "Origin: coui://resources"
    })
    @POST("/users/sign_in.json")
    void signIn(
            @Header("X-CSRF-Token") String token,
            @Header("Cookie") String sessionToken,
            @Field("authenticity_token") String authenticityToken,
            @Field("user[email]") String email,
            @Field("user[password]") String password,
            Callback<SignedInVo> callback);

    /**
     * Retrofit writes each boolean field as its string form, so emailOptIn false sends
     * user[email_opt_in]=false. The password and its confirmation are sent exactly as passed, as
     * two separate fields.
     */
    @FormUrlEncoded
    @Headers({
            "Content-Type:application/x-www-form-urlencoded; charset=UTF-8",
            "Accept: application/json, text/javascript, */*; q=0.01",
            "Origin: coui://resources"
    })
    @POST("/api/public/users.json")
    void register(
            @Header("X-CSRF-Token") String token,
            @Header("Cookie") String sessionToken,
            @Field("authenticity_token") String authenticityToken,
            @Field("user[first_name]") String firstName,
            @Field("user[last_name]") String lastName,
            @Field("user[username]") String username,
            @Field("user[email]") String email,
            @Field("user[password]") String password,
            @Field("user[password_confirmation]") String passwordCon,
            @Field("user[email_opt_in]") boolean emailOptIn,
            @Field("user[agree_tos]") boolean agreeToTos,
            Callback<RegisteredVo> callback);

    /**
     * Synchronous and parses the body directly, so a failed request surfaces as a thrown
     * RetrofitError rather than a status code.
     */
    @GET("/api/signin_keys/{sign-in-key}")
    SignInKeyUsableVo checkSignInKeyValid(@Path("sign-in-key") String signInKey);

    // Device Binding
    @GET("/api/user_device_bindings/search")
    void fetchDeviceBindings(@Header("X-CSRF-Token") String token,
                             @Header("Cookie") String sessionToken,
                             @Query("device_id") String deviceId,
                             @Query("signed_device_id") String signedDeviceId,
                             @Query("device_type") String deviceType,
                             Callback<DeviceBindingsVo> callback);

    @GET("/api/user_device_bindings/search")
    Response fetchDeviceBindingsSynchronous(@Header("X-CSRF-Token") String token,
                                            @Header("Cookie") String sessionToken,
                                            @Query("device_id") String deviceId,
                                            @Query("signed_device_id") String signedDeviceId,
                                            @Query("device_type") String deviceType);

    /**
     * Creates a binding from three form fields nested under user_device_binding. The reply is
     * parsed into DeviceBindingsVo, the same type the search returns.
     */
    @FormUrlEncoded
    @Headers({
            "Content-Type:application/x-www-form-urlencoded; charset=UTF-8",
            "Accept: application/json, text/javascript, */*; q=0.01",
            "Origin: coui://resources"
    })
    @POST("/api/user_device_bindings.json")
    void createDeviceBindings(@Header("X-CSRF-Token") String token,
                              @Header("Cookie") String sessionToken,
                              @Field("user_device_binding[user_id]") String userId,
                              @Field("user_device_binding[device_id]") String deviceId,
                              @Field("user_device_binding[device_type]") String deviceType,
                              Callback<DeviceBindingsVo> callback);

    /**
     * A blocking DELETE with no body; binding id 7 targets /api/user_device_bindings/7.json.
     */
    @DELETE("/api/user_device_bindings/{binding_id}.json")
    Response deleteDeviceBindings(@Header("X-CSRF-Token") String token,
                                  @Header("Cookie") String sessionToken,
                                  @Path("binding_id") String bindingId);

    /**
     * Only the user_id field is sent in the PATCH body, and the call blocks and returns the raw
     * Response.
     */
    @FormUrlEncoded
    @Headers({
            "Content-Type:application/x-www-form-urlencoded; charset=UTF-8",
            "Accept: application/json, text/javascript, */*; q=0.01",
            "Origin: coui://resources"
    })
    @PATCH("/api/user_device_bindings/{binding-id}.json")
    Response updateDeviceBindings(@Header("X-CSRF-Token") String token,
                                  @Header("Cookie") String sessionToken,
                                  @Path("binding-id") String bindingId,
                                  @Field("user_device_binding[user_id]") String userId);

    // Spaces
    @GET("/api/spaces/{space-sid}.json")
    void getSpaceDetails(@Path("space-sid") String spaceSid, @Header("Cookie") String token, Callback<SpacesVo> callback);

    /**
     * Parsed as SpacesVo, while getRecommendedItems below maps its reply from the home path to
     * HomeItemsVo.
     */
    @GET("/api/home.json")
    void getHomeItems(@Header("Cookie") String token, Callback<SpacesVo> callback);

    @GET("/api/home/recommended")
    void getRecommendedItems(@Header("Cookie") String token, Callback<HomeItemsVo> callback);

    @GET("/api/socializes/all")
    void getSpaces(@Header("Cookie") String token, Callback<SpacesVo> callback);

    /**
     * Issues the same GET with the same cookie as getSpaces and parses into SpacesVo, so the two
     * calls produce identical requests.
     */
    @GET("/api/socializes/all")
    void getUsersBySpaces(@Header("Cookie") String token, Callback<SpacesVo> callback);

    /**
     * Takes no filter argument; the featured and my calls below select their set by the final path
     * segment instead, and all three parse into EventsVo.
     */
    @GET("/api/events/all")
    void getAllEvents(@Header("Cookie") String token, Callback<EventsVo> callback);

    // Event related
    @GET("/api/events/featured.json")
    void getFeaturedEvents(@Header("Cookie") String token, Callback<EventsVo> callback);

    @GET("/api/events/my.json")
    void getMyEvents(@Header("Cookie") String token, Callback<EventsVo> callback);

    /**
     * The path argument comes before the cookie here, unlike most calls in this interface.
     * Retrofit binds by annotation, so parameter order matters only at Java call sites.
     */
    @GET("/api/events/{event-id}.json")
    void getEventDetails(@Path("event-id") String eventId, @Header("Cookie") String token, Callback<EventsVo> callback);

    // Friends related
    @GET("/api/friendships/friends")
    void getFriends(@Header("Cookie") String token, Callback<FriendshipsVo> callback);

    // Call api
    @GET("/api/hangouts.json?state=active")
    void getCalls(@Header("Cookie") String token, Callback<CallsVo> callback);

    /**
     * Returns a single CallVo for one hangout, whereas getCalls above returns a CallsVo list and
     * always sends the fixed query state=active written into its URL.
     */
    @GET("/api/hangouts/{hangout_id}.json")
    void getHangoutDetails(@Path("hangout_id") String hangoutId, @Header("Cookie") String sessionToken, Callback<CallVo> callback);

    @GET("/api/space_templates/hangouts.json")
    void getHangoutTemplates(@Header("Cookie") String token, Callback<HangoutTemplatesVo> callback);

    /**
     * Posts hangout[user_id], hangout[space_template_id] and hangout[name] to the same hangouts
     * path that getCalls reads, and parses the reply as a single CallVo.
     */
    @FormUrlEncoded
    @Headers({
            "Content-Type:application/x-www-form-urlencoded; charset=UTF-8",
            "Accept: application/json, text/javascript, */*; q=0.01",
            "Origin: coui://resources"
    })
    @POST("/api/hangouts.json")
    void createHangoutFromTemplate(@Header("X-CSRF-Token") String token,
                                   @Header("Cookie") String sessionToken,
                                   @Field("hangout[user_id]") String userId,
                                   @Field("hangout[space_template_id]") String spaceTemplateId,
                                   @Field("hangout[name]") String name,
                                   Callback<CallVo> callback);

    // Photos
    @GET("/api/photos/my.json")
    void getPhotos(@Header("Cookie") String token, Callback<PhotosVo> callback);

    // Forgot Password
    @FormUrlEncoded
    @Headers({
            "Content-Type:application/x-www-form-urlencoded; charset=UTF-8",
            "Accept: application/json, text/javascript, */*; q=0.01",
            "Origin: coui://resources"
    })
    @POST("/users/password.json")
    void forgotPassword(
            @Header("X-CSRF-Token") String token,
            @Header("Cookie") String sessionToken,
            @Field("authenticity_token") String authenticityToken,
            @Field("user[email]") String email,
            Callback<ForgotPasswordVo> callback);

    /**
     * A blocking PATCH that sends only user[initial_space_sid]. updateUserInfo below targets the
     * same user URL with the full set of profile fields.
     */
    @FormUrlEncoded
    @Headers({
            "Content-Type:application/x-www-form-urlencoded; charset=UTF-8",
            "Accept: application/json, text/javascript, */*; q=0.01",
            "Origin: coui://resources"
    })
    @PATCH("/api/users/{user-id}.json")
    Response setInitialSpaceSid(
            @Header("X-CSRF-Token") String token,
            @Header("Cookie") String sessionToken,
            @Path("user-id") String userId,
            @Field("user[initial_space_sid]") String initialSpaceSid);

    /**
     * Sends all listed fields on every call, including the password and the four booleans, each
     * boolean written as true or false. The parsed UserInfoUpdatedVo or the error is delivered to
     * the callback.
     */
    @FormUrlEncoded
    @Headers({
            "Content-Type:application/x-www-form-urlencoded; charset=UTF-8",
            "Accept: application/json, text/javascript, */*; q=0.01",
            "Origin: coui://resources"
    })
    @PATCH("/api/users/{user-id}.json")
    void updateUserInfo (
            @Header("X-CSRF-Token") String token,
            @Header("Cookie") String sessionToken,
            @Path("user-id") String userId,
            @Field("user[first_name]") String firstName,
            @Field("user[last_name]") String lastName,
            @Field("user[username]") String userName,
            @Field("user[email]") String email,
            @Field("user[password]") String password,
            @Field("user[email_opt_in]") boolean emailOptIn,
            @Field("user[needs_to_set_basic_profile]") boolean needsToSetBasicProfile,
            @Field("user[needs_to_set_extended_profile]") boolean needsToSetExtendedProfile,
            @Field("user[needs_to_set_password]") boolean needsToSetPassword,
            Callback<UserInfoUpdatedVo> callback
    );
}
