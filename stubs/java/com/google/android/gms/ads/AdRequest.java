// Stand-in for the ad service's request, a hosted service that isn't rebuilt here.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
