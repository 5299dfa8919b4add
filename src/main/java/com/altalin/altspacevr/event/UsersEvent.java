/*
 * Wraps a UsersVo result in a public data field set at construction.
 */
package com.altalin.altspacevr.event;

import com.altalin.altspacevr.vo.UsersVo;

public class UsersEvent {
	
	public UsersVo data;
	
	public UsersEvent(UsersVo data) {
		this.data = data;
	}

}
