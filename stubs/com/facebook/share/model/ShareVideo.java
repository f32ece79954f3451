/* Stand-in for the Facebook SDK. */
package com.facebook.share.model;

import android.net.Uri;

public class ShareVideo extends ShareMedia {
    ShareVideo(Uri uri) {
        // The MIME type is stub-only; the SDK's ShareVideo carries none.
        super(uri, "video/*");
    }

    public static class Builder {
        private Uri localUrl;

        public Builder setLocalUrl(Uri localUrl) {
            this.localUrl = localUrl;
            return this;
        }

        public ShareVideo build() {
            return new ShareVideo(localUrl);
        }
    }
}
