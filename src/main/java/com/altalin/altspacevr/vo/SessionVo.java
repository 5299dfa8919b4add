package com.altalin.altspacevr.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A session before sign-in.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SessionVo {

    /**
     * The CSRF token, sent back as X-CSRF-Token and as the authenticity_token form field.
     */
    public String authenticity_token;

    /**
     * Not in the body: the app fills it from the response's Set-Cookie header.
     */
    public String unauthenticatedRailsSessionToken;
}
