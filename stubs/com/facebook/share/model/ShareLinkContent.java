// Stand-in for the Facebook SDK's ShareLinkContent: what a share would post; only its quote is kept,
// as nothing here reads the link or the title.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {

    private final String quote;

    private ShareLinkContent(Builder builder) {
        quote = builder.quote;
    }

    public String getQuote() {
        return quote;
    }

    public static class Builder {
        private String quote;

        public Builder setContentUrl(Uri contentUrl) {
            return this;
        }

        public Builder setContentTitle(String contentTitle) {
            return this;
        }

        public Builder setQuote(String quote) {
            this.quote = quote;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
