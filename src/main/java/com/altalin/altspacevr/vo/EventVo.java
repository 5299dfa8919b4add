package com.altalin.altspacevr.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Serializable because it travels as an Intent extra and in the stored alarm list; changing the
 * serialVersionUIDs here makes stored alarms unreadable.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventVo implements Serializable {

    private static final long serialVersionUID = -2386735317940722134L;

    public long event_id;
    public String preview_image_url;
    public String description;
    public String name;
    /**
     * Raw text such as "2016-05-01T18:00:00.000+0000"; callers parse it with
     * "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ".
     */
    public String start_time;
    /**
     * In milliseconds.
     */
    public long duration;
    public String event_organizer_name;
    public boolean is_featured;
    /**
     * The space the event takes place in; null when the event has none yet.
     */
    public PendingSpace pending_space;

    public EventVo(long event_id, String preview_image_url, String description, String name,
                   String start_time, long duration, String event_organizer_name,
                   boolean is_featured, PendingSpace pending_space) {
        this.event_id = event_id;
        this.preview_image_url = preview_image_url;
        this.description = description;
        this.name = name;
        this.start_time = start_time;
        this.duration = duration;
        this.event_organizer_name = event_organizer_name;
        this.is_featured = is_featured;
        this.pending_space = pending_space;
    }

    /**
     * Jackson needs this no-arg constructor to build instances.
     */
    public EventVo() {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PendingSpace implements Serializable {

        private static final long serialVersionUID = 6645092183313874512L;

        public SpaceVo space;
    }
}
