package com.altalin.altspacevr.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The session of a signed-in user; the session cookie is the one the request was sent with.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthenticatedSessionVo {

    public String authenticity_token;
}
