// Plain stand-in for the ad mediation SDK's splash ad settings; the SDK is not served here.
package com.xiaomi.ad.mediation;

import android.app.Activity;
import android.view.ViewGroup;

public class MMAdConfig {
    public boolean supportDeeplink;
    public int imageHeight;
    public int imageWidth;
    public int viewWidth;
    public int viewHeight;
    public int splashAdTimeOut;
    public int sloganColor;
    public ViewGroup splashContainer;

    public void setSplashActivity(Activity activity) {
    }

    public void setSplashContainer(ViewGroup container) {
        splashContainer = container;
    }
}
