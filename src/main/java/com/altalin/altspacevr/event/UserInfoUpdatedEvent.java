/*
 * Wraps a UserInfoUpdatedVo result in a public data field set at construction.
 */
package com.altalin.altspacevr.event;

import com.altalin.altspacevr.vo.UserInfoUpdatedVo;

public class UserInfoUpdatedEvent {
	
	public UserInfoUpdatedVo data;
	
	public UserInfoUpdatedEvent(UserInfoUpdatedVo data) {
		this.data = data;
	}

}
