/*
 * Wraps a UserVo result in a public data field set at construction.
 */
package com.altalin.altspacevr.event;

import com.altalin.altspacevr.vo.UserVo;

public class UserEvent {

	public UserVo data;

	public UserEvent(UserVo data) {
		this.data = data;
	}

}
