/*
 * Checks through ConnectivityManager whether the device currently has an active network that is
 * connected.
 */
package jp.obnodex.digimerce.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * ネットワークユーティリティ
 */
public class NetworkUtils {

    /**
     * ネットワークに接続されているかどうかを判定する。
     *
     * @param context コンテキスト
     * @return 接続されていればtrue、それ以外はfalse
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, which counts as not connected.
        return info != null && info.isConnected();
    }
}
