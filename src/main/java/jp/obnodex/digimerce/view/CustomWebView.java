/*
 * Adds page-start and page-finish callbacks to a WebView. After each page that Consts.isTopUrl
 * accepts finishes loading, it pulls the page's markup back into Java through a JavaScript
 * interface and stores the user ID and course in UserProfile. All three constructors run init,
 * which enables JavaScript, registers HtmlReader and installs the WebViewClient that drives both
 * steps. On a matching top page it can also raise onSmartPassFirstAccess when no push setting has
 * been stored yet.
 */
package jp.obnodex.digimerce.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;

import jp.obnodex.digimerce.base.Consts;
import jp.obnodex.digimerce.data.HttpHandler;
import jp.obnodex.digimerce.data.UserProfile;
import jp.obnodex.digimerce.fcm.FcmManager;
import jp.obnodex.digimerce.util.LogUtils;

/**
 * ページの読込みを通知する WebView。
 * トップページの読込み完了時に、ページ内のユーザIDとコースを読み取って保存する。
 */
public class CustomWebView extends WebView {

    /**
     * ページ読込みリスナ
     */
    public interface OnPageLoadListener {
        void onPageStarted(CustomWebView view, String url);

        void onPageFinished(CustomWebView view, String url);

        /** スマートパス版で、プッシュ通知の設定が未選択のままトップページを表示した */
        void onSmartPassFirstAccess(CustomWebView view, String url);
    }

    /** ページのHTMLを受け取る JavaScript インタフェースの名前 */
    private static final String JS_INTERFACE_NAME = "HtmlReader";

    private OnPageLoadListener mListener;

    public CustomWebView(Context context) {
        super(context);
        init();
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setOnPageLoadListener(OnPageLoadListener listener) {
        mListener = listener;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        // Needed both for the javascript: URL below and for the page to call HtmlReader.
        getSettings().setJavaScriptEnabled(true);
        // The registered name must match the window property that the injected script calls.
        addJavascriptInterface(new HtmlReader(), JS_INTERFACE_NAME);
        setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (mListener != null) {
                    mListener.onPageStarted(CustomWebView.this, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The listener hears about the finish before any markup is read, so the stored
                // user ID may still come from an earlier page at that point.
                if (mListener != null) {
                    mListener.onPageFinished(CustomWebView.this, url);
                }

                if (Consts.isTopUrl(url)) {
                    // ページのHTMLを JavaScript インタフェースに渡し、ユーザ情報を読み取る
                    loadUrl("javascript:window." + JS_INTERFACE_NAME
                            + ".read(document.documentElement.outerHTML);");

                    // contains only checks that the key exists, so a stored false also suppresses
                    // the callback. The callback fires only when no push choice is stored, the
                    // user passes isSmartPass and the URL passes isTopUrlForSmartPass.
                    if (UserProfile.getInstance().isSmartPass(getContext())
                            && Consts.isTopUrlForSmartPass(url)
                            && !PreferenceManager.getDefaultSharedPreferences(getContext())
                                    .contains(FcmManager.PREFS_KEY_PUSH_ALL_ENABLED)
                            && mListener != null) {
                        mListener.onSmartPassFirstAccess(CustomWebView.this, url);
                    }
                }
            }
        });
    }

    /**
     * ページのHTMLを受け取り、ユーザIDとコースを保存する JavaScript インタフェース
     */
    class HtmlReader {

        /**
         * Without this annotation the method cannot be reached from page script on current Android
         * versions. WebView calls it on its own background thread, not the UI thread.
         */
        @JavascriptInterface
        public void read(String html) {
            HttpHandler handler = new HttpHandler();
            try {
                // 閉じていない要素や実体参照を含むHTMLも最後まで読めるパーサを使う
                XMLReader reader = new Parser();
                reader.setContentHandler(handler);
                reader.parse(new InputSource(new StringReader(html)));
            } catch (Exception e) {
                // A parse failure is only logged; whatever the handler collected before the
                // failure is still stored below.
                LogUtils.d("CustomWebView#read " + e);
            }

            HttpHandler.UserData userData = handler.getUserData();
            Context context = getContext();
            // Only values found in the markup are written, so a page that lacks the fields keeps
            // the previously stored ones.
            if (userData.userId != null) {
                UserProfile.getInstance().setUserId(context, userData.userId);
            }
            if (userData.course != null) {
                UserProfile.getInstance().setMemberType(context, userData.course);
            }
        }
    }
}
