/*
 * Wraps a SignedInVo, whose sign-in key and session token SignUpFragment stores.
 */
package com.altalin.altspacevr.event;

import com.altalin.altspacevr.vo.SignedInVo;

public class SignedInEvent {
	
	public SignedInVo data;
	
	public SignedInEvent(SignedInVo data) {
		this.data = data;
	}

}
