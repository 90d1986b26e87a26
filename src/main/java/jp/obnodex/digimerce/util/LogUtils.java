/*
 * Writes debug-level messages to the Android log under a single fixed tag.
 */
package jp.obnodex.digimerce.util;

import android.util.Log;

/**
 * ログ出力ユーティリティ
 */
public class LogUtils {

    private static final String TAG = "digimerce";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
