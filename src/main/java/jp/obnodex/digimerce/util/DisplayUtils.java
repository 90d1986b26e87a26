/*
 * Returns the default display's size in pixels in a fresh Point on each call, either the full
 * physical area including system bars when real is true, or the area left to the app.
 */
package jp.obnodex.digimerce.util;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

/**
 * 画面ユーティリティ
 */
public class DisplayUtils {

    /**
     * 画面サイズを取得する。
     *
     * @param context コンテキスト
     * @param real trueの場合はシステムバーを含む実サイズ、falseの場合はアプリが使えるサイズ
     * @return 画面サイズ（ピクセル）
     */
    public static Point getSize(Context context, boolean real) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        if (real) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }
        return size;
    }
}
