/*
 * Wraps a CallVo result in a public data field set at construction.
 */
package com.altalin.altspacevr.event;

import com.altalin.altspacevr.vo.CallVo;

public class CallEvent {

    public CallVo data;

    public CallEvent(CallVo data) {
        this.data = data;
    }

}
