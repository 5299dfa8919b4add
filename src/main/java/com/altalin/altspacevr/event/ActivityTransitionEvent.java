/*
 * Records that a class moved to paused or resumed, as a TransitionStatus plus a class name; each
 * status constant also holds a lowercase string that getValue returns.
 */
package com.altalin.altspacevr.event;

public class ActivityTransitionEvent {

    public TransitionStatus status;
    public String className;

    public enum TransitionStatus {
        PAUSED("paused"),
        RESUMED("resumed");

        private String value;

        TransitionStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public ActivityTransitionEvent(TransitionStatus status, String className) {
        this.status = status;
        this.className = className;
    }
}
