/*
 * Wraps a FollowersVo result in a public data field set at construction.
 */
package com.altalin.altspacevr.event;

import com.altalin.altspacevr.vo.FollowersVo;

public class FollowersEvent {

	public FollowersVo data;

	public FollowersEvent(FollowersVo data) {
		this.data = data;
	}
}
