/*
 * Wraps a FriendshipsVo result in a public data field set at construction.
 */
package com.altalin.altspacevr.event;

import com.altalin.altspacevr.vo.FriendshipsVo;

public class FriendshipsEvent {

    public FriendshipsVo data;

    public FriendshipsEvent(FriendshipsVo data) {
        this.data = data;
    }

}
