package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK, which no registry here serves: a request carries nothing to a server.
 */
public final class AdRequest {

    public static final class Builder {
        public Builder addTestDevice(String id) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
