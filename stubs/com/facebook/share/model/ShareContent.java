/* Stand-in for the Facebook SDK. */
package com.facebook.share.model;

import android.net.Uri;

import java.util.ArrayList;

public abstract class ShareContent {
    final ArrayList<ShareMedia> media = new ArrayList<>();

    /**
     * Neither this nor getType() is in the SDK's ShareContent.
     */
    public ArrayList<Uri> getUris() {
        ArrayList<Uri> uris = new ArrayList<>();
        for (ShareMedia medium : media) {
            uris.add(medium.uri);
        }
        return uris;
    }

    public String getType() {
        return media.get(0).type;
    }
}
