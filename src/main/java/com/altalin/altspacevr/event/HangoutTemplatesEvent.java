/*
 * Wraps a HangoutTemplatesVo result in a public data field set at construction.
 */
package com.altalin.altspacevr.event;

import com.altalin.altspacevr.vo.HangoutTemplatesVo;

public class HangoutTemplatesEvent {

    public HangoutTemplatesVo data;

    public HangoutTemplatesEvent(HangoutTemplatesVo data) {
        this.data = data;
    }

}
