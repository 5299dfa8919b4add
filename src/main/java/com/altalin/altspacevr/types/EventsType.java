/*
 * Four event categories, with no fields or behaviour of their own.
 */
package com.altalin.altspacevr.types;

public enum EventsType {
    ALL,
    FEATURED,
    MY,
    DETAILS
}
