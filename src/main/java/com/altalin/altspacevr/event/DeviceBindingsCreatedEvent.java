/*
 * Wraps a DeviceBindingsVo; SignUpFragment treats its arrival as the final sign-up step.
 */
package com.altalin.altspacevr.event;

import com.altalin.altspacevr.vo.DeviceBindingsVo;

public class DeviceBindingsCreatedEvent {
	
	public DeviceBindingsVo data;
	
	public DeviceBindingsCreatedEvent(DeviceBindingsVo data) {
		this.data = data;
	}

}
