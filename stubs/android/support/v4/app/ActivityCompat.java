/*
 * Stand-in for the Android support library's ActivityCompat (not served by any registry here).
 * Only the member that the app calls; it hands on to the framework's Activity.requestPermissions.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    /**
     * Unlike the support library, this makes no API level check. Activity.requestPermissions
     * exists only from Android 6.0.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
