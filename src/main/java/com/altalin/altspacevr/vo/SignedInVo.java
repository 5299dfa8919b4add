package com.altalin.altspacevr.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Result of signing in with email and password.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SignedInVo {

    /**
     * Kept so later sign-ins need no password.
     */
    public String signin_key;

    /**
     * Not in the body: the app fills it from the response's Set-Cookie header.
     */
    public String authenticatedRailsSessionToken;
}
