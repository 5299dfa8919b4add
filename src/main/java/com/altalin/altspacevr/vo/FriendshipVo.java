/*
 * One friendship from a JSON reply, holding the friend's user record.
 */
package com.altalin.altspacevr.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FriendshipVo {

    public UserVo friend;
}
