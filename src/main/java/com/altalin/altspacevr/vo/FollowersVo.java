package com.altalin.altspacevr.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FollowersVo {

    public List<UserVo> followers;

    /**
     * Sorts in place by username, ignoring case; null usernames go last.
     */
    public void SortMembersByUserName() {
        if (followers != null) {
            Collections.sort(followers, BY_USER_NAME);
        }
    }

    /**
     * Sorts in place, online users first. The sort is stable, so calling it after
     * SortMembersByUserName keeps each group in username order.
     */
    public void SortMembersByOnlineStatus() {
        if (followers != null) {
            Collections.sort(followers, BY_ONLINE_STATUS);
        }
    }

    static final Comparator<UserVo> BY_USER_NAME = new Comparator<UserVo>() {
        @Override
        public int compare(UserVo object1, UserVo object2) {
            String name1 = object1.username;
            String name2 = object2.username;
            if (name1 == null || name2 == null) {
                return (name1 == null ? 1 : 0) - (name2 == null ? 1 : 0);
            }
            return name1.compareToIgnoreCase(name2);
        }
    };

    static final Comparator<UserVo> BY_ONLINE_STATUS = new Comparator<UserVo>() {
        @Override
        public int compare(UserVo object1, UserVo object2) {
            return (object1.online == object2.online) ? 0 : (object1.online ? -1 : 1);
        }
    };
}
