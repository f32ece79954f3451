/* Stand-in for the Facebook SDK. */
package com.facebook.share.model;

import android.net.Uri;

public class SharePhoto extends ShareMedia {
    SharePhoto(Uri uri) {
        // The MIME type is stub-only; the SDK's SharePhoto carries none.
        super(uri, "image/*");
    }

    public static class Builder {
        private Uri imageUrl;

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(imageUrl);
        }
    }
}
