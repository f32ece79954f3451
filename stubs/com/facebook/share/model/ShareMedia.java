/* Stand-in for the Facebook SDK. */
package com.facebook.share.model;

import android.net.Uri;

public abstract class ShareMedia {
    final Uri uri;
    final String type;

    ShareMedia(Uri uri, String type) {
        this.uri = uri;
        this.type = type;
    }
}
