/*
 * Wraps an AuthenticatedSessionVo in a public data field set at construction.
 */
package com.altalin.altspacevr.event;

import com.altalin.altspacevr.vo.AuthenticatedSessionVo;

public class GetSessionEvent {
	
	public AuthenticatedSessionVo data;
	
	public GetSessionEvent(AuthenticatedSessionVo data) {
		this.data = data;
	}

}
