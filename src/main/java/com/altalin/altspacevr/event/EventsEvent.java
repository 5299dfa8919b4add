/*
 * Carries an EventsVo payload together with an EventsType value, both public fields set once by
 * the constructor.
 */
package com.altalin.altspacevr.event;

import com.altalin.altspacevr.types.EventsType;
import com.altalin.altspacevr.vo.EventsVo;

public class EventsEvent {

    public EventsVo data;
    public EventsType type;

    public EventsEvent(EventsVo data, EventsType type) {
        this.data = data;
        this.type = type;
    }
}
