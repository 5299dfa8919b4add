/*
 * Wraps a ForgotPasswordVo result in a public data field set at construction.
 */
package com.altalin.altspacevr.event;

import com.altalin.altspacevr.vo.ForgotPasswordVo;

public class ForgotPasswordEvent {

    public ForgotPasswordVo data;

    public ForgotPasswordEvent(ForgotPasswordVo data) {
        this.data = data;
    }
}
