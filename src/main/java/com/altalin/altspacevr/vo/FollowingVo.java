package com.altalin.altspacevr.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collections;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FollowingVo {

    public List<UserVo> followings;

    /**
     * Sorts in place by username, ignoring case; null usernames go last.
     */
    public void SortMembersByUserName() {
        if (followings != null) {
            Collections.sort(followings, FollowersVo.BY_USER_NAME);
        }
    }

    /**
     * Sorts in place, online users first. The sort is stable, so calling it after
     * SortMembersByUserName keeps each group in username order.
     */
    public void SortMembersByOnlineStatus() {
        if (followings != null) {
            Collections.sort(followings, FollowersVo.BY_ONLINE_STATUS);
        }
    }
}
