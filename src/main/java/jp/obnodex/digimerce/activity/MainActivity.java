/*
 * Hosts the app's main screen: a CustomWebView that opens a start URL from the launching intent
 * when Consts accepts its domain, or else the index page. Around it sit a floating menu button, a
 * custom four-entry menu and a button leading to a purchase list page. Page-load callbacks toggle
 * those buttons and switch the first menu entry between refresh and cancel. Long-pressing an
 * inline Base64 image on an allowed page saves it as a JPEG; on Android 6.0 and later this first
 * asks for storage permission and resumes in onRequestPermissionsResult. Later intents load a new
 * URL into the web view, and onKeyDown routes the menu and back keys between the menu, the initial
 * popup and web history.
 */
package jp.obnodex.digimerce.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.obnodex.digimerce.R;
import jp.obnodex.digimerce.base.Consts;
import jp.obnodex.digimerce.data.UserProfile;
import jp.obnodex.digimerce.fcm.FcmManager;
import jp.obnodex.digimerce.util.FileUtils;
import jp.obnodex.digimerce.util.LogUtils;
import jp.obnodex.digimerce.view.CustomMenu;
import jp.obnodex.digimerce.view.CustomMenu.Item;
import jp.obnodex.digimerce.view.CustomMenu.OnItemSelectedListener;
import jp.obnodex.digimerce.view.CustomWebView;
import jp.obnodex.digimerce.view.InitialPopup;

public class MainActivity extends Activity {

    /** インテントキーURL */
    public static final String INTENT_KEY_URL = "INTENT_KEY_URL";

    /**
     * MENU_REFRESH is both the id of the first menu entry and that entry's reload state;
     * MENU_CANCEL is used only as the same entry's stop-loading state, which onItemSelected
     * checks.
     */
    private static final int MENU_REFRESH = 0;
    private static final int MENU_CANCEL = 1;

    /**
     * The long-press handler searches for this marker, and only the text after it is
     * Base64-decoded when saving.
     */
    private static final String BASE64_MARKER = "base64,";

    /**
     * Visible only on the AU index page or on pages whose URL contains "top" (see onPageStarted);
     * its alpha drops to 0.3 while the web view is touched and returns to 0.6 on release.
     */
    private Button mMenuButton;
    /**
     * Visible only while the page being loaded is on a domain that Consts.isIpatDomain accepts.
     */
    private Button mButtonMoveToHome;

    private CustomWebView mWebView;

    /** web view に最初にロードさせるURL */
    private String webViewLoadUrl = null;

    /** メニュー */
    private CustomMenu mMenu;

    /** 初期化時に表示するポップアップ */
    private InitialPopup mInitialPopup;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /** {@inheritDoc} */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String[] permissions, final int[] grantResults) {

        LogUtils.d("# MainActivity.onRequestPermissionsResult() # requestCode=[" + requestCode + "]");
        // Request code 1 is the one the long-press handler uses for its storage request; any other
        // code gets the default handling.
        if (requestCode == 1) {
            // The long-press handler requested exactly two strings, the storage permission
            // followed by the image URL, so index 1 carries the URL to save and only the grant at
            // index 0 is checked. If that grant is refused, nothing is saved here.
            if (permissions != null
                    && grantResults != null
                    && permissions.length == 2
                    && grantResults.length == 2
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LogUtils.d("# MainActivity.onRequestPermissionsResult() # permissions[2]=["
                        + permissions[1] + "]");
                saveImageToSdCard(permissions[1]);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The profile singleton is used later by the finish dialog, by the settings entry and by
        // the initial popup check.
        final UserProfile userProfile = UserProfile.getInstance();
        // FcmManager keeps this activity as its context; onSmartPassFirstAccess later asks it for
        // a registration id.
        FcmManager.getInstance().setContext(this);

        final RelativeLayout layout = findViewById(R.id.baseLayout);

        // web view に最初にロードさせるURLを取得
        if (getIntent().hasExtra(INTENT_KEY_URL)) {
            final String extraUrl = getIntent().getStringExtra(INTENT_KEY_URL);
            // The extra URL is kept only if it is non-empty and on a domain Consts allows for the
            // web view; a rejected or absent extra falls back to the index page below.
            if (!TextUtils.isEmpty(extraUrl) && Consts.isWebViewUrlDomain(this, extraUrl)) {
                webViewLoadUrl = extraUrl;
            }
        }
        if (TextUtils.isEmpty(webViewLoadUrl)) {
            webViewLoadUrl = Consts.getIndexPageUrl(this);
        }

        // web view の設定
        mWebView = findViewById(R.id.webView);
        mWebView.loadUrl(webViewLoadUrl);

        // CustomWebView にセットするリスナ
        mWebView.setOnPageLoadListener(new CustomWebView.OnPageLoadListener() {

            @Override
            public void onPageStarted(CustomWebView view, String url) {
                // The menu button shows only on the AU index page or on any URL containing "top";
                // every other page hides it.
                if (url.equals(Consts.IndexPage.INDEX_PAGE_AU.url) || url.contains("top")) {
                    mMenuButton.setVisibility(View.VISIBLE);
                }
                else {
                    mMenuButton.setVisibility(View.GONE);
                }

                // While a page loads, the first entry shows the cancel icon and text and carries
                // state MENU_CANCEL, so choosing it runs stopLoading in onItemSelected;
                // onPageFinished puts the refresh state back.
                mMenu.updateItem(new Item(MENU_REFRESH, MENU_CANCEL, R.drawable.menuicon_72x72_cancel,
                        R.string.menu_cancel));

                mButtonMoveToHome.setVisibility(Consts.isIpatDomain(url) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onPageFinished(CustomWebView view, String url) {
                mMenu.updateItem(new Item(MENU_REFRESH, MENU_REFRESH, R.drawable.menuicon_72x72_refresh,
                        R.string.menu_refresh));
            }

            /** {@inheritDoc} */
            @Override
            public void onSmartPassFirstAccess(CustomWebView view, String url) {
                LogUtils.d("onSmartPassFirstAccess");
                // For SmartPass users this takes the place of the initial popup. Storing the
                // push-all flag as false also makes the key present, so the popup check in
                // onCreate stays off from then on; a registration id is then requested. The
                // preference dumps before and after are debug logs.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                LogUtils.d(prefs.getAll().toString());
                SharedPreferences.Editor e = prefs.edit();
                e.putBoolean(FcmManager.PREFS_KEY_PUSH_ALL_ENABLED, false);
                e.apply();

                LogUtils.d(prefs.getAll().toString());

                FcmManager.getInstance().requestRegistrationId();
            }
        });

        mWebView.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The listener is attached to mWebView, so the view can be cast to WebView.
                final WebView webView = (WebView) v;

                // Saving is offered only on pages Consts marks as savable; each false return
                // leaves the long press unconsumed.
                if (!Consts.isSavableImagePageUrl(webView.getUrl())) {
                    return false;
                }

                // The hit-test extra is the URL or image source under the finger;
                // TextUtils.isEmpty covers both null and empty, for presses on nothing linkable.
                String url = webView.getHitTestResult().getExtra();
                if (TextUtils.isEmpty(url)) {
                    return false;
                }

                // Plain http and https image links are not saved. Only URLs containing the base64
                // marker, or non-http URLs, go on to saveImageToSdCard, which saves only the former.
                if ((URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url))
                        && (url.indexOf(BASE64_MARKER) == -1)) {
                    return false;
                }

                // バイブ機能
                final Vibrator vibrator =
                        (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // 0.1秒バイブレーション
                vibrator.vibrate(new long[] {0, 100}, -1);

                // The device has already vibrated at this point, so a press that fails the storage
                // checks still gives feedback, followed by a toast.
                if (!FileUtils.isSdCardMounted()) {
                    Toast.makeText(getApplicationContext(),
                            R.string.message_save_image_no_sdcard,
                            Toast.LENGTH_LONG).show();
                    return false;
                }

                // From Android 6.0 the storage permission is requested at run time. The image URL
                // is placed in the request array beside the real permission, so that
                // onRequestPermissionsResult can read it back at index 1 and finish the save. This
                // call returns false at once, and the toast tells the user that permission is
                // missing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        LogUtils.d("# MainActivity"
                                + " setOnLongClickListener#onLongClick() # url=" + url + "]");

                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, url}, 1);

                        Toast.makeText(getApplicationContext(),
                                R.string.message_save_image_no_permission,
                                Toast.LENGTH_LONG).show();
                        return false;
                    }
                }

                // A URL without the marker only produces the failure toast inside
                // saveImageToSdCard, yet the press still counts as handled.
                saveImageToSdCard(url);

                return true;
            }
        });

        // web view をタッチ時、メニューボタンを半透明にする。
        mWebView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only DOWN and UP change the alpha; returning false lets the web view still
                // receive every touch for scrolling and clicks.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mMenuButton.setAlpha(0.3f);
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mMenuButton.setAlpha(0.6f);
                }

                return false;
            }
        });

        // 購入リストへボタン
        mButtonMoveToHome = findViewById(R.id.buttonMoveToHome);
        // Loads a fixed purchase list page in the same web view rather than in an external
        // browser.
        mButtonMoveToHome.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.loadUrl("https://www.racing-site.example/w/purchase/list.html");
            }
        });

        mMenuButton = findViewById(R.id.menuButton);
        mMenuButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mMenu.show();
            }
        });
        // The starting alpha matches the value restored on ACTION_UP.
        mMenuButton.setAlpha(0.6f);

        // メニュー
        final Item[] menuItems = new Item[] {
                new Item(MENU_REFRESH, MENU_REFRESH, R.drawable.menuicon_72x72_refresh,
                        R.string.menu_refresh),
                new Item(1, MENU_REFRESH, R.drawable.menuicon_72x72_finish, R.string.menu_finish),
                new Item(2, MENU_REFRESH, R.drawable.menuicon_72x72_notice, R.string.menu_history),
                new Item(3, MENU_REFRESH, R.drawable.menuicon_72x72_setting, R.string.menu_settings), };

        mMenu = new CustomMenu(this, layout, menuItems);

        mMenu.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int item, int state) {
                switch (item) {
                    case 0:
                        // state is whatever entry 0 carries when it is chosen: MENU_REFRESH after
                        // a page has finished, MENU_CANCEL while one is loading.
                        if (state == MENU_REFRESH) {
                            mWebView.reload();
                        } else {
                            mWebView.stopLoading();
                        }
                        break;

                    case 1:
                        // The dialog's title, icon and message use the application name and icon
                        // that UserProfile picks for this context; Yes finishes the activity, and
                        // No only dismisses the dialog.
                        final String appName = getString(
                                userProfile.getApplicationNameId(getApplicationContext()));
                        final int appIcon = userProfile.getApplicationIconImageId(
                                getApplicationContext());

                        new AlertDialog.Builder(MainActivity.this)
                            .setTitle(appName)
                            .setIcon(appIcon)
                            .setMessage(getString(R.string.dialog_finish_app, appName))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    finish();
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .create()
                            .show();
                        break;

                    case 2:
                        startActivity(new Intent(getApplicationContext(),
                                NotificationHistoryActivity.class));
                        break;

                    case 3:
                        // ユーザID
                        final String userId = UserProfile.getInstance().getUserId(getApplicationContext());

                        if (!TextUtils.isEmpty(userId)) {
                            startActivity(new Intent(getApplicationContext(),
                                    SettingsActivity.class));
                        }
                        break;
                }
            }
        });

        // プッシュ通知の設定が未選択の場合は、初期化時のポップアップを表示する（スマートパス版は onSmartPassFirstAccess）
        if (!userProfile.isSmartPass(this) && !PreferenceManager.getDefaultSharedPreferences(this)
                .contains(FcmManager.PREFS_KEY_PUSH_ALL_ENABLED)) {
            mInitialPopup = new InitialPopup(this, layout);
            // ポップアップの表示にはウィンドウが必要なため、レイアウトがウィンドウに付いてから表示する
            layout.post(new Runnable() {
                @Override
                public void run() {
                    mInitialPopup.show();
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true when the key was handled here and otherwise defers to super. Example: back
        // with no menu, no popup and no web history reaches super, which by default finishes the
        // activity.
        boolean processed = false;
        switch (keyCode) {
            // メニューボタン押下時
            case KeyEvent.KEYCODE_MENU:
                // The menu key toggles the menu and is always consumed, even when the initial
                // popup keeps the menu from opening.
                if (mMenu.isShowing()) {
                    mMenu.hide();
                } else {
                    // 初期化時のポップアップ表示中はメニューを開かない。
                    if ((mInitialPopup == null) || (!mInitialPopup.isShowing())) {
                        mMenu.show();
                    }
                }
                processed = true;
                break;

            // 戻るボタン押下時
            case KeyEvent.KEYCODE_BACK:
                // Back closes an open menu first. While the initial popup is showing, back is
                // swallowed, so neither web history nor the system acts on it.
                if (mMenu.isShowing()) {
                    mMenu.hide();
                    processed = true;
                } else {
                    // 初期化時のポップアップ表示中はWeb viewの戻るボタンを無効とする。
                    if ((mInitialPopup == null) || (!mInitialPopup.isShowing())) {
                        // Web viewの戻るページがあれば、Web viewの戻るボタン押下と同様の処理を行う。
                        if (mWebView.canGoBack()) {
                            mWebView.goBack();
                            processed = true;
                        }
                    } else {
                        processed = true;
                    }
                }
                break;
            default:
        }

        // 処理済みの場合は true を返却する
        if (processed) {
            return true;
        }

        // 上記の処理が行われなかった場合は super を返却することで、システム制御とする
        return super.onKeyDown(keyCode, event);
    }

    /** {@inheritDoc} */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String url;
        // ショートカットコンテキストメニュー等からの遷移の場合
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // A view intent ignores any data it carries and loads the index page.
            url = Consts.getIndexPageUrl(this);
        }
        // プッシュ通知からの場合
        else {
            url = intent.getStringExtra(MainActivity.INTENT_KEY_URL);
            // A push URL outside the allowed domains is dropped, so nothing is loaded; an allowed
            // one replaces the current page.
            if (!TextUtils.isEmpty(url) && !Consts.isWebViewUrlDomain(this, url)) {
                url = null;
            }
        }

        LogUtils.d("MainActivity#onNewIntent " + url);

        // Nothing happens when no URL is left or the web view has not been set yet.
        if (!TextUtils.isEmpty(url) && (mWebView != null)) {
            mWebView.loadUrl(url);
        }
    }

    /**
     * Decodes the text after "base64," and writes it as a JPEG. The result, success with the saved
     * path or failure, is shown in a toast; a URL without the marker, or whose text after it is
     * not Base64, fails.
     */
    private void saveImageToSdCard(final String base64image) {
        // 画像を保存する

        // Base64 データをデコード
        final int markerIndex = base64image.indexOf(BASE64_MARKER);
        byte[] image = null;
        if (markerIndex != -1) {
            // The substring starts right after the first occurrence of the marker and runs to the
            // end, so any prefix such as a MIME type is dropped.
            final String base64 = base64image.substring(markerIndex + BASE64_MARKER.length(),
                    base64image.length());
            // Base64.decode throws IllegalArgumentException on malformed input. The exception is
            // only logged, so image stays null and the failure toast below is shown.
            try {
                image = Base64.decode(base64, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        if (image == null) {
            Toast.makeText(getApplicationContext(), R.string.message_save_image_failed,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // ファイル名 日付_自然数.jpg
        final String dateKey = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        // The yyyyMMdd date fills %s as an eight-digit day prefix, and %d takes the running
        // number.
        final String format = "%s_%d.jpg";
        // The number in the file name is the count of today's files plus one. For example, with
        // three files already saved today, the new file ends in _4.jpg. A number still taken,
        // after an earlier file of the day was deleted, is skipped so that no file is overwritten.
        int count = FileUtils.getSdCardAppDirFileCount(dateKey);
        while (FileUtils.getSdCardAppDirFileCount(String.format(format, dateKey, count + 1)) > 0) {
            count++;
        }
        final String filename = String.format(format, dateKey, count + 1);

        String message;
        try {
            // An IOException while writing is reported with the failure toast; on success the
            // toast shows the returned path on a second line.
            String path = FileUtils.saveJpegToSdCard(image, filename);
            message = getString(R.string.message_save_image_success) + "\n" + path;
        } catch (IOException e) {
            e.printStackTrace();
            message = getString(R.string.message_save_image_failed);
        }
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
