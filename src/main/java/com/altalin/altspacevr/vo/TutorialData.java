/*
 * Immutable, Serializable record of a title, body text and int image reference, each set once by
 * the constructor.
 */
package com.altalin.altspacevr.vo;

import java.io.Serializable;

public class TutorialData implements Serializable{
    private static final long serialVersionUID = 132940142524855730L;
    public final String title;
    public final String body;
    public final int imageResource;

    public TutorialData(String title, String body, int imageResource) {
        this.title = title;
        this.body = body;
        this.imageResource = imageResource;
    }
}
