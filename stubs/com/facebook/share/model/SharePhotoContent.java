/* Stand-in for the Facebook SDK. */
package com.facebook.share.model;

public class SharePhotoContent extends ShareContent {

    public static class Builder {
        private final SharePhotoContent content = new SharePhotoContent();

        public Builder addPhoto(SharePhoto photo) {
            content.media.add(photo);
            return this;
        }

        /**
         * Returns one shared instance, so later addPhoto calls change it.
         */
        public SharePhotoContent build() {
            return content;
        }
    }
}
