/*
 * Wraps a list of UserVo read from JSON, skipping unknown keys.
 */
package com.altalin.altspacevr.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UsersVo {

    public List<UserVo> users;
}
