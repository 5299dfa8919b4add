/*
 * Wraps a FollowingVo result in a public data field set at construction.
 */
package com.altalin.altspacevr.event;

import com.altalin.altspacevr.vo.FollowingVo;

public class FollowingEvent {

	public FollowingVo data;

	public FollowingEvent(FollowingVo data) {
		this.data = data;
	}
}
