// Small replacement for AndroidX Core's ActivityCompat (not served here): hands on to the platform's permission request.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    /**
     * Unlike AndroidX, has no path for versions before Android 6.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
