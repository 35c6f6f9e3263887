// Plain stand-in for the ad mediation SDK's error; the SDK is not served here.
package com.xiaomi.ad.mediation;

public class MMAdError {
    public String errorMessage;

    public MMAdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
