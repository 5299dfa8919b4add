package com.altalin.altspacevr.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A space template a hangout can be made from.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HangoutTemplateVo {

    /**
     * The id sent back when creating a hangout from this template.
     */
    public String space_template_id;
    public String space_template_sid;
    public String name;
    /**
     * Shown instead of name when not null.
     */
    public String activity_name;
    public String image_large;
}
