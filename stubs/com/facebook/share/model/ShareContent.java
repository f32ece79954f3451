/* Stand-in for the Facebook SDK. */
package com.facebook.share.model;

import android.net.Uri;

import java.util.ArrayList;

public abstract class ShareContent {
    final ArrayList<ShareMedia> media = new ArrayList<>();

    public ArrayList<Uri> getUris() {
        ArrayList<Uri> uris = new ArrayList<>();
        for (ShareMedia medium : media) {
            uris.add(medium.uri);
        }
        return uris;
    }

    /** The media's MIME type, or any type where they differ. */
    public String getType() {
        String type = null;
        for (ShareMedia medium : media) {
            type = type == null || type.equals(medium.type) ? medium.type : "*/*";
        }
        return type;
    }
}
