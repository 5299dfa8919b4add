/*
 * Wraps a SignInKeyUsableVo result in a public data field set at construction.
 */
package com.altalin.altspacevr.event;

import com.altalin.altspacevr.vo.SignInKeyUsableVo;

public class SignInKeyValidEvent {

    public SignInKeyUsableVo data;

    public SignInKeyValidEvent(SignInKeyUsableVo data) {
        this.data = data;
    }

}
