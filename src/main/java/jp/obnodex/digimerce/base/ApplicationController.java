/*
 * Stores the running Application in a static field during onCreate so that getInstance can hand
 * out a Context; before onCreate runs, getInstance returns null.
 */
package jp.obnodex.digimerce.base;

import android.app.Application;

/**
 * アプリケーションクラス
 * FcmManager などが Context を取得するために使用する
 */
public class ApplicationController extends Application {

    /** シングルトンインスタンス */
    private static ApplicationController mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static ApplicationController getInstance() {
        return mInstance;
    }
}
