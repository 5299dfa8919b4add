package com.altalin.altspacevr.vo;

import android.net.Uri;

import java.io.Serializable;

/**
 * A device contact picked for an invite. Serializable because the picked list travels as an
 * Intent extra, so the photo uri is kept as its string form (Uri itself is not Serializable).
 */
public class Contact implements Serializable {

    private static final long serialVersionUID = -4869351272040916622L;

    private final String name;
    /**
     * A phone number or an email address.
     */
    private final String contactItem;
    private final String photoUri;

    public Contact(String name, String contactItem, Uri photoUri) {
        this.name = name;
        this.contactItem = contactItem;
        this.photoUri = photoUri == null ? null : photoUri.toString();
    }

    public String getName() {
        return name;
    }

    public String getContactItem() {
        return contactItem;
    }

    /**
     * Parsed again from the stored string, so its toString() is exactly the text given.
     */
    public Uri getPhotoUri() {
        return photoUri == null ? null : Uri.parse(photoUri);
    }
}
