package com.altalin.altspacevr.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Result of registering a new account.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegisteredVo {

    public String user_id;

    /**
     * Not in the body: the app fills it from the response's Set-Cookie header.
     */
    public String authenticatedRailsSessionToken;
}
