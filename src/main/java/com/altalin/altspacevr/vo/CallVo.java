package com.altalin.altspacevr.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A hangout ("VR call"). Serializable because it travels as an Intent extra; it is also stored
 * as Gson JSON in the received-calls table and the staging screen's cache.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CallVo implements Serializable {

    private static final long serialVersionUID = 8150462739127733196L;

    public String hangout_id;
    /**
     * The id of the user who created the call.
     */
    public String user_id;
    public String name;
    public String image_large;
    /**
     * Raw text such as "2016-05-01T18:00:00.000+0000"; callers parse it with
     * "yyyy-MM-dd'T'HH:mm:ss.SSSZ".
     */
    public String start_time;
    /**
     * Same format as start_time.
     */
    public String end_time;
    public SpaceVo space;

    /**
     * Set by the app, not the server: true for a call this user was invited to.
     */
    public boolean is_received_invite;
}
