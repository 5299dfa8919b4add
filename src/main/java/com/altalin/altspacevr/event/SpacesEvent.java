/*
 * Wraps a SpacesVo result in a public data field set at construction.
 */
package com.altalin.altspacevr.event;

import com.altalin.altspacevr.vo.SpacesVo;

public class SpacesEvent {

    public SpacesVo data;

    public SpacesEvent(SpacesVo data) {
        this.data = data;
    }

}
