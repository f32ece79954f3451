/* Stand-in for the Facebook SDK. */
package com.facebook.share.model;

public class ShareMediaContent extends ShareContent {

    public static class Builder {
        private final ShareMediaContent content = new ShareMediaContent();

        public Builder addMedium(ShareMedia medium) {
            content.media.add(medium);
            return this;
        }

        /**
         * Returns one shared instance, so later addMedium calls change it.
         */
        public ShareMediaContent build() {
            return content;
        }
    }
}
