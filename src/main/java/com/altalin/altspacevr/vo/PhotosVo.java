/*
 * Wraps the photos list of a JSON reply, skipping unknown keys.
 */
package com.altalin.altspacevr.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PhotosVo {

    public List<PhotoVo> photos;
}
