/*
 * Wraps a SignedInWithSigninKeyVo result in a public data field set at construction.
 */
package com.altalin.altspacevr.event;

import com.altalin.altspacevr.vo.SignedInWithSigninKeyVo;

public class SignedInWithSigninKeyEvent {
	
	public SignedInWithSigninKeyVo data;
	
	public SignedInWithSigninKeyEvent(SignedInWithSigninKeyVo data) {
		this.data = data;
	}
}
