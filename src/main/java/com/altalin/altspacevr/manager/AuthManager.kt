/*
 * Resolves the current user's id once and returns it through UserIdListener callbacks. getUserId
 * answers at once from the cached id, queues the listener if others are already waiting, or
 * fetches the current user. On success it stores the names, caches the id, notifies the caller and
 * the queue, then clears the queue.
 */
package com.altalin.altspacevr.manager

import com.altalin.altspacevr.AltspaceVrApplication
import com.altalin.altspacevr.service.ApiService
import com.altalin.altspacevr.utils.SELogUtil
import com.altalin.altspacevr.utils.TokenUtil
import com.altalin.altspacevr.vo.UsersVo

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class AuthManager {
    fun isUserLoggedIn(): Boolean {
        return TokenUtil.getRailsSessionToken() != null
    }

    companion object {
        /**
         * Shared by all callers; it stays null until a fetch succeeds.
         */
        public var userId: String? = null
        private var log: SELogUtil = SELogUtil("AuthManager")
        var listeners: ArrayList<UserIdListener> = ArrayList()

        public fun getUserId (userIdListener: UserIdListener) {
            if (userId != null) {
                userIdListener.onUserIdAvailable(userId!!)
            } else if (listeners.size > 0) {
                listeners.add(userIdListener)
            } else {
                val service = ApiService(AltspaceVrApplication.getInstance())
                service.getMe(TokenUtil.getRailsSessionToken(), object: Callback<UsersVo> {
                    override fun success(usersVo: UsersVo, response: Response) {
                        log.d("getMe success")
                        TokenUtil.storeFirstName(usersVo.users[0].first_name)
                        TokenUtil.storeLastName(usersVo.users[0].last_name)
                        // Only the first entry of users is read.
                        userId = usersVo.users[0].user_id
                        userIdListener.onUserIdAvailable(userId!!)
                        for (listener in listeners) {
                            listener.onUserIdAvailable(userId!!)
                        }
                        listeners.clear()
                    }

                    // On failure nothing is cached and no listener is called.
                    override fun failure(error: RetrofitError) {
                        log.d("getMe failure")
                    }

                });
            }
        }
    }

    interface UserIdListener {
        public fun onUserIdAvailable(userId: String)
    }
}
