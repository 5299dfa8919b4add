package com.altalin.altspacevr.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The binding of this device to a user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceBindingsVo {

    public String user_device_binding_id;

    /**
     * Set by the app, not the server: true when fetching the binding failed.
     */
    public boolean error;
}
