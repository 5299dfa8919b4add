/*
 * Carries an error description, which SignUpFragment shows in a Snackbar.
 */
package com.altalin.altspacevr.event;

public class ApiErrorEvent {

    public String errorDescription;

    public ApiErrorEvent(String errorDescription) {
        this.errorDescription = errorDescription;
    }
}
