package com.altalin.altspacevr.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Result of signing in with a stored sign-in key.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SignedInWithSigninKeyVo {

    public User user;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class User {

        public String user_id;
        public String first_name;
        public String last_name;
        public String username;
        /**
         * The email address the user entered last, before it is confirmed.
         */
        public String unconfirmed_email;
        public boolean email_opt_in;
    }
}
