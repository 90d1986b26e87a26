/*
 * Stand-in for the Android support library's AppCompatImageButton (not served by any registry
 * here): the framework's ImageButton with the three constructors that layout inflation uses.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Unlike the support library, there is no AppCompat default style and no tint support from its
 * background and image helpers.
 */
public class AppCompatImageButton extends ImageButton {

    public AppCompatImageButton(Context context) {
        super(context);
    }

    public AppCompatImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCompatImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
