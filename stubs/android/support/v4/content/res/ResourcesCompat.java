/*
 * Stand-in for the Android support library's ResourcesCompat (not served by any registry here).
 * Only the member that the app calls; it hands on to the framework's Resources.getDrawable.
 */
package android.support.v4.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class ResourcesCompat {

    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return res.getDrawable(id, theme);
        }
        return res.getDrawable(id);
    }
}
