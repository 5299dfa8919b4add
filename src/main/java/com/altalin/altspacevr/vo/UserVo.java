/*
 * Holds one user as parsed from JSON: names and ids as strings, the current space, the avatar and
 * an online flag; unknown keys are skipped.
 */
package com.altalin.altspacevr.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserVo implements Serializable{

    private static final long serialVersionUID = -1434686224045572426L;

        /**
         * Kept as raw text; no date parsing is done here.
         */
        public String created_at;
        public String user_id;
        public String display_name;
        public String first_name;
        public String last_name;
        public String username;

        public CurrentSpaceVo current_space;

        //User Avatar
        public UserAvatarVo user_avatar;

        public boolean online;

    }
