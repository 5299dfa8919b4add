/*
 * Wraps a SessionVo holding the CSRF token and the unauthenticated session token.
 */
package com.altalin.altspacevr.event;

import com.altalin.altspacevr.vo.SessionVo;

public class UnauthSessionEvent {
	
	public SessionVo data;
	
	public UnauthSessionEvent(SessionVo data) {
		this.data = data;
	}

}
