package com.altalin.altspacevr.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Serializable because it travels as an Intent extra.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PhotoVo implements Serializable {

    private static final long serialVersionUID = 2963104881455012753L;

    public String primary_image_url;
}
