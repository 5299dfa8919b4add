/*
 * Wraps a DeviceBindingsVo result in a public data field set at construction.
 */
package com.altalin.altspacevr.event;

import com.altalin.altspacevr.vo.DeviceBindingsVo;

public class DeviceBindingsFetchedEvent {
	
	public DeviceBindingsVo data;
	
	public DeviceBindingsFetchedEvent(DeviceBindingsVo data) {
		this.data = data;
	}

}
