/*
 * The space_templates list of a JSON reply; every other key in it is skipped.
 */
package com.altalin.altspacevr.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HangoutTemplatesVo {

    public List<HangoutTemplateVo> space_templates;
}
