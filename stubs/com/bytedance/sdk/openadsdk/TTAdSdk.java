// Plain stand-in for the Pangle ad SDK, which is not served here: it asks for no permission itself.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {
    private static final TTAdSdk MANAGER = new TTAdSdk();

    public static TTAdSdk getAdManager() {
        return MANAGER;
    }

    public void requestPermissionIfNecessary(Context context) {
    }
}
