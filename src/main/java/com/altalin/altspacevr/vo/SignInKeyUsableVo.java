/*
 * Holds the signin_key_usable flag of a JSON reply; other keys are skipped.
 */
package com.altalin.altspacevr.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SignInKeyUsableVo {

    public boolean signin_key_usable;
}
