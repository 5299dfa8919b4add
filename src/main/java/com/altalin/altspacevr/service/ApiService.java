/*
 * Wraps the Retrofit REST service. Each public method except getMe and getIsUserLoggedIn starts an
 * asynchronous request and, on success, posts a typed event carrying the response object to the
 * default EventBus, so results reach subscribers rather than callers. On failure, each callback
 * defined here posts an ApiErrorEvent with the error message. When isAuthError finds 401 or 403 in
 * the cause's message, it first calls logOut on the context cast to an activity class. getMe hands
 * the caller's callback straight through, and getIsUserLoggedIn blocks until it can return a
 * boolean.
 */
package com.altalin.altspacevr.service;

import android.content.Context;

import com.altalin.altspacevr.AltspaceVrRetrofitService;
import com.altalin.altspacevr.activities.HangoutStagingActivity;
import com.altalin.altspacevr.activities.MainActivity;
import com.altalin.altspacevr.activities.SpaceDetailsActivity;
import com.altalin.altspacevr.event.ApiErrorEvent;
import com.altalin.altspacevr.event.CallEvent;
import com.altalin.altspacevr.event.CallsEvent;
import com.altalin.altspacevr.event.EventsEvent;
import com.altalin.altspacevr.event.FollowersEvent;
import com.altalin.altspacevr.event.FollowingEvent;
import com.altalin.altspacevr.event.FriendshipsEvent;
import com.altalin.altspacevr.event.HangoutTemplatesEvent;
import com.altalin.altspacevr.event.HomeItemsEvent;
import com.altalin.altspacevr.event.PhotosEvent;
import com.altalin.altspacevr.event.SpacesEvent;
import com.altalin.altspacevr.event.UserEvent;
import com.altalin.altspacevr.event.UsersEvent;
import com.altalin.altspacevr.task.RetrofitAsyncTask;
import com.altalin.altspacevr.task.RetrofitAsyncTaskCallback;
import com.altalin.altspacevr.types.EventsType;
import com.altalin.altspacevr.utils.RetrofitAdapterUtil;
import com.altalin.altspacevr.utils.SELogUtil;
import com.altalin.altspacevr.utils.TokenUtil;
import com.altalin.altspacevr.vo.CallVo;
import com.altalin.altspacevr.vo.CallsVo;
import com.altalin.altspacevr.vo.EventsVo;
import com.altalin.altspacevr.vo.FollowersVo;
import com.altalin.altspacevr.vo.FollowingVo;
import com.altalin.altspacevr.vo.FriendshipsVo;
import com.altalin.altspacevr.vo.HangoutTemplatesVo;
import com.altalin.altspacevr.vo.HomeItemsVo;
import com.altalin.altspacevr.vo.PhotosVo;
import com.altalin.altspacevr.vo.SpacesVo;
import com.altalin.altspacevr.vo.UsersVo;

import de.greenrobot.event.EventBus;

import java.util.concurrent.ExecutionException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ApiService {

    private SELogUtil log = new SELogUtil(ApiService.class);
    
    /**
     * Holds EventBus.getDefault(), so posting through this field or through EventBus.getDefault(),
     * as the failure callbacks do, reaches the same subscribers.
     */
    private EventBus mEventBus;
    /**
     * Used only for the logOut casts; the required type is MainActivity for most methods, with
     * SpaceDetailsActivity as a fallback in two methods and HangoutStagingActivity in
     * getHangoutDetails.
     */
    private Context mContext;
    private AltspaceVrRetrofitService mService;

    public ApiService(Context context) {
        mContext = context;
        // Built once per ApiService from the context; every request below goes through this
        // instance.
        mService = RetrofitAdapterUtil.getRestService(context);
        mEventBus = EventBus.getDefault();
    }
    
    public void getSpaces(final String railsSessionToken) {
        
        // Uses the service's getHomeItems call, decodes the body as SpacesVo and posts a
        // SpacesEvent.
        mService.getHomeItems(railsSessionToken, new Callback<SpacesVo>() {
            @Override
            public void success(SpacesVo spacesVo, Response response) {
                
                log.d("spaces success");
                log.d("spaces status: " + response.getStatus());

                mEventBus.post(new SpacesEvent(spacesVo));
            }

            @Override
            public void failure(RetrofitError error) {

                log.d("spaces failure");

                // On an auth error this cast requires the context to be a MainActivity.
                if (isAuthError(error)) {
                    log.d("spaces 401 error");
                    ((MainActivity) mContext).logOut();
                }

                // Posted even after logOut, so error subscribers also see auth failures.
                EventBus.getDefault().post(new ApiErrorEvent(error.getLocalizedMessage()));
            }
        });
    }


    public void getHomeItems(String railsSessionToken) {
        // Uses the service's getRecommendedItems call and posts a HomeItemsEvent.
        mService.getRecommendedItems(railsSessionToken, new Callback<HomeItemsVo>() {
            @Override
            public void success(HomeItemsVo homeItemsVo, Response response) {
                mEventBus.post(new HomeItemsEvent(homeItemsVo));
            }

            @Override
            public void failure(RetrofitError error) {
                if (isAuthError(error)) {
                    log.d("spaces 401 error");
                    ((MainActivity) mContext).logOut();
                }
                EventBus.getDefault().post(new ApiErrorEvent(error.getLocalizedMessage()));
            }
        });
    }

    public void getUsersBySpaces(String railsSessionToken) {
        mService.getUsersBySpaces(railsSessionToken, new Callback<SpacesVo>() {
            @Override
            public void success(SpacesVo spacesVo, Response response) {
                log.d("users by spaces success");
                log.d("users by spaces status: " + response.getStatus());
                // Posts the same SpacesEvent type as getSpaces and getSpaceDetails, so subscribers
                // cannot tell from the event type which request produced it.
                mEventBus.post(new SpacesEvent(spacesVo));
            }

            @Override
            public void failure(RetrofitError error) {
                log.d("spaces failure");
                if (isAuthError(error)) {
                    log.d("spaces 401 error");
                    ((MainActivity) mContext).logOut();
                }
                EventBus.getDefault().post(new ApiErrorEvent(error.getLocalizedMessage()));
            }
        });
    }

    public void getFriends(final String railsSessionToken) {
        
        mService.getFriends(railsSessionToken, new Callback<FriendshipsVo>() {
            @Override
            public void success(FriendshipsVo friendshipsVo, Response response) {

                log.d("friendships success");
                log.d("friendships status: " + response.getStatus());
                
                mEventBus.post(new FriendshipsEvent(friendshipsVo));
            }

            @Override
            public void failure(RetrofitError error) {

                log.d("friendships failure");
                
                if (isAuthError(error)) {

                    log.d("friendships 401 error");

                    ((MainActivity) mContext).logOut();
                }

                EventBus.getDefault().post(new ApiErrorEvent(error.getLocalizedMessage()));
            }
        });
    }

    public void getSpaceDetails(final String spaceSid, final String railsSessionToken) {

        mService.getSpaceDetails(spaceSid, railsSessionToken, new Callback<SpacesVo>() {

            @Override
            public void success(SpacesVo spacesVo, Response response) {

                mEventBus.post(new SpacesEvent(spacesVo));

            }

            @Override
            public void failure(RetrofitError error) {

                if (isAuthError(error)) {

                    log.d("spaces 401 error");
                    // Tries MainActivity first and falls back to SpaceDetailsActivity when that
                    // cast fails, so this request can come from either screen; any other context
                    // type still fails the fallback cast.
                    try {
                        ((MainActivity) mContext).logOut();
                    } catch (ClassCastException e) {
                        ((SpaceDetailsActivity) mContext).logOut();
                    }

                }

                EventBus.getDefault().post(new ApiErrorEvent(error.getLocalizedMessage()));
            }
        });
    }

    public void getPhotos(final String railsSessionToken) {

        mService.getPhotos(railsSessionToken, new Callback<PhotosVo>() {

            @Override
            public void success(PhotosVo vo, Response response) {

                log.d("photos success");
                log.d("photos status: " + response.getStatus());

                mEventBus.post(new PhotosEvent(vo));
            }

            @Override
            public void failure(RetrofitError error) {

                if (isAuthError(error)) {

                    log.d("photos 401 error");
                    ((MainActivity) mContext).logOut();
                }

                EventBus.getDefault().post(new ApiErrorEvent(error.getLocalizedMessage()));
            }
        });
    }

    public void getUsers(final String railsSessionToken) {

        mService.getOnlineUsers(railsSessionToken, new Callback<UsersVo>() {

            @Override
            public void success(UsersVo vo, Response response) {

                // Starts the spaces request before posting UsersEvent; the resulting SpacesEvent
                // arrives later through getSpaces' own callback. A failed users request starts no
                // spaces request.
                getSpaces(railsSessionToken);
                mEventBus.post(new UsersEvent(vo));
            }

            @Override
            public void failure(RetrofitError error) {

                if (isAuthError(error)) {

                    log.d("users 401 error");
                    ((MainActivity) mContext).logOut();
                }

                EventBus.getDefault().post(new ApiErrorEvent(error.getLocalizedMessage()));
            }
        });

    }

    /**
     * No event is posted and no auth check is made here; the supplied callback handles both
     * outcomes.
     */
    public void getMe(String railsSessionToken, Callback<UsersVo> callback) {

        mService.getMe(railsSessionToken, callback);
    }
    
    
    /**
     * Blocks the calling thread on get() until the background check finishes, which is how it can
     * return a plain boolean. A null token returns false without any request.
     */
    public boolean getIsUserLoggedIn(final String railsSessionToken) {

        if (railsSessionToken == null) {
            return false;
        }
        
        try {

            // The result comes from get(), not from the empty onPostExecute, and is unboxed into
            // the return value.
            return (boolean)new RetrofitAsyncTask<Boolean>().execute(new RetrofitAsyncTaskCallback<Boolean>() {

                @Override
                public Boolean doInBackground() {
                    // The service call's return value is ignored: the session counts as valid when
                    // the call returns, and the result is false when it throws an Error.
                    try {
                        mService.isUserLoggedIn(railsSessionToken);
                    } catch (Error e) {
                        return false;
                    }
                    log.d("getIsUserLoggedIn: valid authenticated session exists");
                    return true;
                }

                @Override
                public void onPostExecute(Boolean result) {
                }
            }).get();

        } catch (InterruptedException e) {
            // An interruption or an ExecutionException prints its stack trace and falls through to
            // return false.
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return false;
    }


    public void getFollowing(String railsSessionToken, String userID) {
        mService.getFollowing(railsSessionToken, userID, new Callback<FollowingVo>() {
            @Override
            public void success(FollowingVo followingVo, Response response) {
                log.d("getFollowing success");
                log.d("getFollowing status: " + response.getStatus());

                // Posts through EventBus.getDefault(), the same bus as mEventBus.
                EventBus.getDefault().post(new FollowingEvent(followingVo));

            }

            @Override
            public void failure(RetrofitError error) {
                log.d("getMe failure");

                if (isAuthError(error)) {
                  log.d("getMe 401 error");
                    ((MainActivity) mContext).logOut();
                }

                EventBus.getDefault().post(new ApiErrorEvent(error.getLocalizedMessage()));

            }
        });
    }

    public void getFollowers(String railsSessionToken, String userID) {
        mService.getFollowers(railsSessionToken, userID, new Callback<FollowersVo>() {
            @Override
            public void success(FollowersVo followersVo, Response response) {
                log.d("getFollowers success");
                log.d("getFollowers status: " + response.getStatus());

                EventBus.getDefault().post(new FollowersEvent(followersVo));

            }

            @Override
            public void failure(RetrofitError error) {
                log.d("getMe failure");

                if (isAuthError(error)) {

                    log.d("getMe 401 error");
                    ((MainActivity) mContext).logOut();
                }

                EventBus.getDefault().post(new ApiErrorEvent(error.getLocalizedMessage()));

            }
        });
    }


    public void getUser(String railsSessionToken, String userID) {

        mService.getUser(railsSessionToken, userID, new Callback<UsersVo>() {
            @Override
            public void success(UsersVo usersVo, Response response) {
                log.d("getUser success");
                log.d("getUser status: " + response.getStatus());

                // Requires at least one user in the response; only the first is logged and posted
                // as a UserEvent.
                log.d("getUser display name: " + usersVo.users.get(0).display_name);
                EventBus.getDefault().post(new UserEvent(usersVo.users.get(0)));
            }

            @Override
            public void failure(RetrofitError error) {
                log.d("getUser failure");

                if (isAuthError(error)) {

                    log.d("getUser 401 error");
                    ((MainActivity)mContext).logOut();
                }

                EventBus.getDefault().post(new ApiErrorEvent(error.getLocalizedMessage()));
            }
        });
    }

    public void getEvents(String railsSessionToken, final EventsType type) {
        // One callback serves all three endpoints; it captures type, so each EventsEvent tells
        // subscribers which list it carries.
        Callback<EventsVo> callback = new Callback<EventsVo>() {
            @Override
            public void success(EventsVo vo, Response response) {
                mEventBus.post(new EventsEvent(vo, type));
            }

            @Override
            public void failure(RetrofitError error) {
                if (isAuthError(error)) {

                    log.d("events 401 error");
                    ((MainActivity) mContext).logOut();
                }
                EventBus.getDefault().post(new ApiErrorEvent(error.getLocalizedMessage()));
            }
        };
        
        // Only ALL, FEATURED and MY start a request. Any other value, such as the DETAILS used by
        // getEventDetails, matches no case, so nothing is requested and no event is posted.
        switch (type) {
            case ALL:
                mService.getAllEvents(railsSessionToken, callback);
                break;
            case FEATURED:
                mService.getFeaturedEvents(railsSessionToken, callback);
                break;
            case MY:
                mService.getMyEvents(railsSessionToken, callback);
                break;
        }
    }

    public void getEventDetails(String railsSessionToken, String eventId) {
        // The service takes eventId before the token, the reverse of this method's parameter
        // order. Results are tagged EventsType.DETAILS.
        mService.getEventDetails(eventId, railsSessionToken, new Callback<EventsVo>() {

            @Override
            public void success(EventsVo eventsVo, Response response) {
                mEventBus.post(new EventsEvent(eventsVo, EventsType.DETAILS));
            }

            @Override
            public void failure(RetrofitError error) {
                if (isAuthError(error)) {
                    log.d("spaces 401 error");
                    // Same MainActivity-then-SpaceDetailsActivity fallback as getSpaceDetails.
                    try {
                        ((MainActivity) mContext).logOut();
                    } catch (ClassCastException e) {
                        ((SpaceDetailsActivity) mContext).logOut();
                    }
                }
                EventBus.getDefault().post(new ApiErrorEvent(error.getLocalizedMessage()));
            }
        });
    }

    public void getHangoutTemplates(String railsSessionToken) {
        mService.getHangoutTemplates(railsSessionToken, new Callback<HangoutTemplatesVo>() {

            @Override
            public void success(HangoutTemplatesVo hangoutTemplatesVo, Response response) {
                log.d("templates fetched");
                // An empty template list is reported as a HangoutTemplatesEvent carrying null, so
                // subscribers test for null rather than for an empty list: 0 templates posts null,
                // while 3 templates posts the full object.
                if (hangoutTemplatesVo.space_templates.size() > 0) {
                    mEventBus.post(new HangoutTemplatesEvent(hangoutTemplatesVo));
                } else {
                    mEventBus.post(new HangoutTemplatesEvent(null));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                log.d("hangout templates fetch failure");
                if (isAuthError(error)) {
                    log.d("hangout templates fetch 401 error");
                    ((MainActivity) mContext).logOut();
                }
                EventBus.getDefault().post(new ApiErrorEvent(error.getLocalizedMessage()));
            }
        });
    }

    public void createHangoutFromTemplate(String userId, String spaceTemplateId, String hangoutName) {
        // The tokens come from TokenUtil rather than from parameters, and a CSRF token is sent
        // along with the session token.
        mService.createHangoutFromTemplate(TokenUtil.getCSRFToken(), TokenUtil.getRailsSessionToken(), userId, spaceTemplateId, hangoutName, new Callback<CallVo>() {
            @Override
            public void success(CallVo callVo, Response response) {
                mEventBus.post(new CallEvent(callVo));
            }

            @Override
            public void failure(RetrofitError error) {
                if (isAuthError(error)) {
                    log.d("hangout templates fetch 401 error");
                    ((MainActivity) mContext).logOut();
                }
                EventBus.getDefault().post(new ApiErrorEvent(error.getLocalizedMessage()));
            }
        });

    }

    public void getCalls(String railsSessionToken) {
        mService.getCalls(railsSessionToken, new Callback<CallsVo>() {

            @Override
            public void success(CallsVo callsVo, Response response) {
                log.d("Calls fetched");
                // Same convention as the templates: no hangouts posts a CallsEvent with null, and
                // otherwise it carries the whole CallsVo.
                if (callsVo.hangouts.size() > 0) {
                    mEventBus.post(new CallsEvent(callsVo));
                } else {
                    mEventBus.post(new CallsEvent(null));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (isAuthError(error)) {
                    log.d("call list fetch 401 error");
                    ((MainActivity) mContext).logOut();
                }
                EventBus.getDefault().post(new ApiErrorEvent(error.getLocalizedMessage()));
            }
        });
    }

    public void getHangoutDetails(String hangoutId, String railsSessionToken) {
        mService.getHangoutDetails(hangoutId, railsSessionToken, new Callback<CallVo>() {

            @Override
            public void success(CallVo hangoutDetail, Response response) {
                mEventBus.post(new CallEvent(hangoutDetail));
            }

            @Override
            public void failure(RetrofitError error) {
                if (isAuthError(error)) {
                    log.d("hangout fetch 401 error");
                    ((HangoutStagingActivity) mContext).logOut();
                }
                EventBus.getDefault().post(new ApiErrorEvent(error.getLocalizedMessage()));
            }
        });
    }
    /**
     * Detects auth failures from text: true when the cause's message contains "401" or "403"
     * anywhere, for example a message containing "403 Forbidden". This relies on the error having
     * a cause with a non-null message.
     */
    public boolean isAuthError(RetrofitError error) {

        return error.getCause().getMessage().contains("401") ||
                error.getCause().getMessage().contains("403");
    }
}
