package com.altalin.altspacevr.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Has no fields: a successful answer is all the caller needs. Every key in the body is skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ForgotPasswordVo {

}
