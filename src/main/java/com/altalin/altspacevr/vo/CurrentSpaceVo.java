package com.altalin.altspacevr.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * The space a user is in now. Serializable because it travels inside UserVo.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CurrentSpaceVo implements Serializable {

    private static final long serialVersionUID = 5021377615939417301L;

    public String space_sid;
}
