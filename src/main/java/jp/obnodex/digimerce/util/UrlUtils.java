package jp.obnodex.digimerce.util;

import android.net.Uri;

/**
 * URLユーティリティ
 */
public class UrlUtils {

    /** プッシュ通知からの遷移を示すパラメータ名 */
    private static final String PARAM_PUSH = "push";

    /**
     * プッシュ通知からの遷移を示すパラメータをURLに付加する。
     *
     * @param url URL
     * @param value 遷移元（0: ダイアログ、1: 通知、2: 履歴）
     * @return パラメータを付加したURL
     */
    public static String appendParamForPush(String url, int value) {
        // The parameter is appended, not replaced, so a URL that already has push ends up with
        // two.
        return Uri.parse(url).buildUpon()
                .appendQueryParameter(PARAM_PUSH, String.valueOf(value))
                .build().toString();
    }
}
