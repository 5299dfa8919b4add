package com.altalin.altspacevr.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One row of the home list: a space or an event, told apart by item_type.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HomeItemVo {

    /**
     * Exactly "Space" marks a space; any other value is treated as an event.
     */
    public String item_type;
    public Item item;

    /**
     * Holds the fields of both kinds; a space fills the space fields and an event the event
     * fields, the rest stay at their defaults.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Item {

        public String name;
        public String description;

        // Space
        public String space_sid;
        public String altspace_url;
        public List<UserVo> members;
        public String space_template_sid;
        public String screenshot_url;
        public String environment_asset_bundle_scene;

        // Event
        public long event_id;
        public String preview_image_url;
        /**
         * Same format as EventVo.start_time.
         */
        public String start_time;
        /**
         * In milliseconds.
         */
        public long duration;
        public String event_organizer_name;
        public boolean is_featured;
        public EventVo.PendingSpace pending_space;
    }
}
