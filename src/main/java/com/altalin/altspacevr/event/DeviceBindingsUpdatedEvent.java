package com.altalin.altspacevr.event;

/**
 * Signals that device bindings were updated. The class itself is the whole message.
 */
public class DeviceBindingsUpdatedEvent {

    public DeviceBindingsUpdatedEvent() {
        // this event carries no data
    }

}
