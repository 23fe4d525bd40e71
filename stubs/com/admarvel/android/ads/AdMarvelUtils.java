// Stand-in for the AdMarvel ad SDK (com.admarvel.android.ads), which no registry serves: the
// ad networks and the reasons a request gets no ad, as the app names them.
package com.admarvel.android.ads;

public class AdMarvelUtils {

    public enum SDKAdNetwork {
        ADMARVEL,
        ADCOLONY
    }

    public enum ErrorReason {
        NO_AD_FOUND
    }

    /**
     * The error code sent with NO_AD_FOUND.
     */
    static final int NO_AD_FOUND_CODE = 204;
}
