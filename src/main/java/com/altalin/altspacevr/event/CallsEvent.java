/*
 * Wraps a CallsVo result in a public data field set at construction.
 */
package com.altalin.altspacevr.event;

import com.altalin.altspacevr.vo.CallsVo;

public class CallsEvent {
	
	public CallsVo data;
    
    public CallsEvent(CallsVo data) {
        this.data = data;
    }

}
