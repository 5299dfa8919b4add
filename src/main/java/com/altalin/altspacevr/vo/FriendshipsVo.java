package com.altalin.altspacevr.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FriendshipsVo {

    public List<FriendshipVo> friendships;

    /**
     * Sorts in place, online friends first; the sort is stable, so order within each group is
     * kept. Every friendship needs a non-null friend.
     */
    public void sortFriendsByOnlineStatus() {
        if (friendships == null) {
            return;
        }
        Collections.sort(friendships, new Comparator<FriendshipVo>() {
            @Override
            public int compare(FriendshipVo object1, FriendshipVo object2) {
                return compareOnline(object1.friend, object2.friend);
            }
        });
    }

    /**
     * Sorts in place by display name, ignoring case, within the online and offline groups, so the
     * grouping from sortFriendsByOnlineStatus stays. Null names go last. Every friendship needs a
     * non-null friend.
     */
    public void sortMembersByDisplayName() {
        if (friendships == null) {
            return;
        }
        Collections.sort(friendships, new Comparator<FriendshipVo>() {
            @Override
            public int compare(FriendshipVo object1, FriendshipVo object2) {
                int byOnline = compareOnline(object1.friend, object2.friend);
                if (byOnline != 0) {
                    return byOnline;
                }
                return compareIgnoreCase(object1.friend.display_name, object2.friend.display_name);
            }
        });
    }

    private static int compareOnline(UserVo user1, UserVo user2) {
        return (user1.online == user2.online) ? 0 : (user1.online ? -1 : 1);
    }

    private static int compareIgnoreCase(String name1, String name2) {
        if (name1 == null || name2 == null) {
            return (name1 == null ? 1 : 0) - (name2 == null ? 1 : 0);
        }
        return name1.compareToIgnoreCase(name2);
    }
}
