/*
 * Wraps a RegisteredVo; SignUpFragment signs in only when its data is non-null.
 */
package com.altalin.altspacevr.event;

import com.altalin.altspacevr.vo.RegisteredVo;

public class RegisteredEvent {
	
	public RegisteredVo data;
	
	public RegisteredEvent(RegisteredVo data) {
		this.data = data;
	}

}
