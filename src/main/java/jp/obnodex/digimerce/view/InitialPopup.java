/*
 * A modal first-run popup asks the user yes or no to push notifications. The constructor
 * immediately attaches a translucent full-screen overlay to the given ViewGroup, and show() then
 * displays the popup window centered over it. Either button saves the choice to the default shared
 * preferences, asks FcmManager for a registration id and calls hide(). hide() dismisses the window
 * and detaches the overlay.
 */
package jp.obnodex.digimerce.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import jp.obnodex.digimerce.R;
import jp.obnodex.digimerce.fcm.FcmManager;
import jp.obnodex.digimerce.util.DisplayUtils;

public class InitialPopup {

    private PopupWindow mPopupWindow;
    private FrameLayout mBaseLayout;

    public InitialPopup(final Context context, ViewGroup frm) {
        mBaseLayout = new FrameLayout(context);
        // Alpha 150 of 255 is a partly transparent black that dims the content underneath.
        mBaseLayout.setBackgroundColor(Color.argb(150, 0, 0, 0));
        mBaseLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consuming every touch keeps the views beneath the overlay from reacting while it
                // is attached.
                return true;
            }
        });

        Point display = DisplayUtils.getSize(context, false);
        //PopupWindowを生成
        mPopupWindow = new PopupWindow(context);
        mPopupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setContentView(createContentView(context));

        // This is in pixels, not dp, so a 1080-pixel-wide display gives a 1040-pixel popup.
        mPopupWindow.setWidth(display.x - 40);

        mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setFocusable(false);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Dismissal by any route also removes the overlay.
                hide();
            }
        });
        // The overlay is attached here, so it already blocks touches before show() is called.
        frm.addView(mBaseLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private View createContentView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.initial_popup, null);
        Button yesButton = layout.findViewById(R.id.buttonYes);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestRegistrationId(view.getContext(), true);
            }
        });
        Button noButton = layout.findViewById(R.id.buttonNo);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestRegistrationId(view.getContext(), false);
            }
        });
        return layout;
    }

    /**
     * プッシュ通知の設定を保存してFCMにregistration Idを問い合わせる
     */
    private void requestRegistrationId(Context context, boolean pushAllEnabled) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean(FcmManager.PREFS_KEY_PUSH_ALL_ENABLED, pushAllEnabled);
        // commit() writes synchronously, so the choice is stored before the registration request
        // starts.
        ed.commit();
        FcmManager.getInstance().requestRegistrationId();
        hide();
    }

    public void show() {
        // The overlay serves only as the anchor, so this relies on it still being attached and not
        // yet removed by hide().
        mPopupWindow.showAtLocation(mBaseLayout, Gravity.CENTER, 0, 0);
    }

    public void hide() {
        // dismiss() fires onDismiss, which calls hide() again. The second call finds the window
        // closed and the overlay already without a parent, so it does nothing.
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
        ViewGroup parent = (ViewGroup) mBaseLayout.getParent();
        if (parent != null) {
            parent.removeView(mBaseLayout);
        }
    }

    public boolean isShowing() {
        return mPopupWindow.isShowing();
    }
}
