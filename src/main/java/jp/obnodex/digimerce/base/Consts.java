/*
 * Holds the app's fixed URLs as enum constants, along with helpers that classify a URL against
 * them. A URL can be checked for being the home site or a top page, a smart-pass top, allowed in
 * the WebView, on the ipat host, or a page whose images may be saved. Host checks go through
 * isHostInDomain, which treats each WebViewUrlDomain value as a host-suffix pattern rather than as
 * a regular expression. The class also chooses the index page by member type and turns a date
 * string or a millisecond count into a month, day and weekday label.
 */
package jp.obnodex.digimerce.base;

import android.content.Context;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.obnodex.digimerce.data.UserProfile;

/**
 * 定数クラス
 *
 */
public class Consts {

    /**
     * Base of the index, APK and savable-image URLs; isTopUrl compares scheme and host against it.
     */
    public static final String DOMAIN = "https://www.keiba-app.example";

    // ***** APIの成功を示す値 *****

    /** 成功 */
    public static final String API_SUCCESS = "[]";

    /**
     * トップページのURL
     *
     */
    public enum TopPage {

        TOP_PAGE("https://www.keiba-app.example/w/top.html"),
        TOP_PAGE_1("https://www.keiba-app.example/w/top_1.html"),
        TOP_PAGE_2("https://www.keiba-app.example/w/top_2.html"),
        TOP_PAGE_3("https://www.keiba-app.example/w/top_3.html"),
        TOP_PAGE_ECONOMY("https://www.keiba-app.example/w/economy/top.html"),
        TOP_PAGE_ECONOMY_2("https://www.keiba-app.example/w/economy/top_2.html"),
        TOP_PAGE_ECONOMY_3("https://www.keiba-app.example/w/economy/top_3.html"),
        TOP_PAGE_PREMIUM("https://www.keiba-app.example/w/premium/top.html"),
        TOP_PAGE_PREMIUM_2("https://www.keiba-app.example/w/premium/top_2.html"),
        TOP_PAGE_PREMIUM_3("https://www.keiba-app.example/w/premium/top_3.html"),
        TOP_PAGE_Y_PREMIUM("https://www.keiba-app.example/w/y_premium/top.html"),
        TOP_PAGE_Y_PREMIUM_2("https://www.keiba-app.example/w/y_premium/top_2.html"),
        TOP_PAGE_Y_PREMIUM_3("https://www.keiba-app.example/w/y_premium/top_3.html"),
        TOP_PAGE_AU_SP("https://www.keiba-app.example/w/au_sp/top.html"),
        TOP_PAGE_AU_SP_2("https://www.keiba-app.example/w/au_sp/top_2.html"),
        TOP_PAGE_AU_SP_3("https://www.keiba-app.example/w/au_sp/top_3.html");

        public String url;

        private TopPage(String urlPath) {
            this.url = urlPath;
        }
    };

    /**
     * インデックスページのURL
     *
     */
    public enum IndexPage {

        INDEX_PAGE(DOMAIN),
        INDEX_PAGE_AU(DOMAIN + "/auweb/");

        public String url;

        private IndexPage(String urlPath) {
            this.url = urlPath;
        }
    };

    /**
     * WebAPIのURL
     *
     */
    public enum WebApi {

        /** setRegistrationId APIのURL */
        API_REGISTER_ID("https://www.keiba-app.example/webapi/setRegistrationIdForSetType.js/webapi"),

        /** setUserConfigInfo APIのURL */
        API_UPDATE_SETTINGS("https://www.keiba-app.example/webapi/setUserConfigInfo.js/webapi");

        public String url;

        private WebApi(String urlPath) {
            this.url = urlPath;
        }
    };

    /**
     * インストール用URL
     *
     */
    public enum BrowserUrl {

        /** APKインストール用画面のURL */
        URL_APK(DOMAIN + "/wp/apk_dl/");

        public String url;

        private BrowserUrl(String urlPath) {
            this.url = urlPath;
        }
    };

    /**
     * WebView表示が可能ドメインの正規表現
     *
     */
    public enum WebViewUrlDomain {

        /** 自サイトのURLアドレス */
        DOMAIN1(".*keiba-app.example"),

        /** domain2 */
        DOMAIN2(".*connect.auone.jp"),

        /** domain2 */
        DOMAIN2_2(".*connect.au.com"),

        /** domain2 */
        DOMAIN2_3(".*login.wow-s.jp"),

        /** domain3 */
        DOMAIN3(".*vendor-site.example"),

        /** domain4 */
        DOMAIN4(".*vendor-corp.example"),

        /** domain5 */
        DOMAIN5(".*ipat.jra.go.jp"),

        /** domain6 */
        DOMAIN6(".*i.mydocomo.com"),

        /** domain7 */
        DOMAIN7(".*docomo.ne.jp"),

        /** domain8 */
        DOMAIN8(".*regist.vendor-site.example"),

        /** domain9 */
        DOMAIN9(".*id.my.softbank.jp"),

        /** domain10 */
        DOMAIN10(".*.l.softbank.ne.jp");

        public String url;

        private WebViewUrlDomain(String urlPath) {
            this.url = urlPath;
        }
    };

    /**
     * 画像保存が可能なURL
     *
     */
    public enum SavableImagePageUrl {
        /** 画像保存が可能なURL */
        URL1(DOMAIN + "/wp/collection/ticket/");

        public String url;

        private SavableImagePageUrl(String urlPath) {
            this.url = urlPath;
        }
    };

    /**
     * インデックスページのURLを取得する。
     *
     * @param context コンテキスト
     * @return スマートパス会員の場合はAU用、それ以外は通常のインデックスページのURL
     */
    public static String getIndexPageUrl(final Context context) {
        // Smart-pass members get the INDEX_PAGE_AU path under DOMAIN; everyone else gets DOMAIN
        // itself.
        return (UserProfile.getInstance().isSmartPass(context) ? IndexPage.INDEX_PAGE_AU : IndexPage.INDEX_PAGE).url;
    }

    /**
     * トップページ（または自ドメイン）のURLアドレスかどうかを判定する。
     *
     * @param urlString 調査したいURL
     * @return 自ドメインまたはトップページのURLの場合はtrue、それ以外はfalse
     */
    public static boolean isTopUrl(final String urlString) {
        if(TextUtils.isEmpty(urlString)) return false;

        try {
            URL url = new URL(urlString);
            URL domain = new URL(DOMAIN);
            // Any path on DOMAIN's scheme and host counts here, while the same host over plain
            // http does not match.
            if(domain.getProtocol().equalsIgnoreCase(url.getProtocol())
                    && domain.getHost().equalsIgnoreCase(url.getHost())) {
                return true;
            }
        } catch (MalformedURLException e) {
            // トップページURLとの比較に進む
        }

        // Reached when the host differs or the string did not parse; only an exact match with a
        // top page, ignoring case, then counts.
        TopPage[] topPages = TopPage.values();
        for(TopPage topPage : topPages) {
            if(topPage.url.equalsIgnoreCase(urlString)) {
                return true;
            }
        }
        return false;
    }

    /**
     * AUスマートパス会員用TOPのURLアドレスかどうかを判定する。
     *
     * @param urlString 調査したいURL
     * @return AUスマートパス会員用TOPのURLの場合はtrue、それ以外はfalse
     */
    public static boolean isTopUrlForSmartPass(final String urlString) {
        // Only the three smart-pass top pages match, compared ignoring case; a null string gives
        // false.
        return TopPage.TOP_PAGE_AU_SP.url.equalsIgnoreCase(urlString) ||
                TopPage.TOP_PAGE_AU_SP_2.url.equalsIgnoreCase(urlString) ||
                TopPage.TOP_PAGE_AU_SP_3.url.equalsIgnoreCase(urlString);
    }

    /**
     * WebViewで表示してよいドメインのURLかどうかを判定する。
     *
     * @param context　コンテキスト
     * @param urlString 調査したいURL
     * @return WebViewで表示してよいURLであればtrue、それ以外はfalse
     */
    public static boolean isWebViewUrlDomain(final Context context, final String urlString) {
        if(TextUtils.isEmpty(urlString)) return false;

        // APKのダウンロードの場合は表示できないようにする
        // The APK download page and any ".apk" file of the app are rejected before the domain
        // check, even on allowed hosts.
        BrowserUrl[] urls = BrowserUrl.values();
        for(BrowserUrl url : urls) {
            if(urlString.startsWith(url.url)) {
                return false;
            }
        }
        if(urlString.endsWith("keiba-app.apk")) {
            return false;
        }

        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            // Strings that do not parse as URLs are refused.
            return false;
        }

        WebViewUrlDomain[] domains = WebViewUrlDomain.values();
        for(WebViewUrlDomain domainUrl : domains) {

            // Any single matching pattern is enough to allow the URL, so the order of the
            // constants does not change the result.
            if(isHostInDomain(url.getHost(), domainUrl.url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * ホスト名がドメイン指定（先頭の「.*」は任意のサブドメインを表す）に該当するかどうかを判定する。
     *
     * @param host ホスト名
     * @param domainPattern ドメイン指定
     * @return 該当する場合はtrue、それ以外はfalse
     */
    private static boolean isHostInDomain(final String host, final String domainPattern) {
        if(TextUtils.isEmpty(host)) return false;
        // For example, the pattern ".*keiba-app.example" becomes "keiba-app.example". The host
        // itself and any host ending in ".keiba-app.example" then match, but a host ending in
        // "xkeiba-app.example" does not.
        String domain = domainPattern.startsWith(".*") ? domainPattern.substring(2) : domainPattern;
        String h = host.toLowerCase(Locale.ROOT);
        String d = domain.toLowerCase(Locale.ROOT);
        // A pattern that still starts with a dot after stripping, as DOMAIN10 does, matches only
        // its subdomains, never the bare domain.
        if(d.startsWith(".")) {
            return h.endsWith(d);
        }
        // The added dot keeps a match on a label boundary.
        return h.equals(d) || h.endsWith("." + d);
    }

    /**
     * ipatのドメインURLである場合
     *
     * @param urlString
     *            URL
     * @return ipatのドメインURLである場合はtrue、それ以外はfalse
     */
    public static boolean isIpatDomain(final String urlString) {
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            return false;
        }

        // Uses the same suffix test as the WebView check, limited to the DOMAIN5 pattern; a
        // malformed URL gives false.
        return  isHostInDomain(url.getHost(), WebViewUrlDomain.DOMAIN5.url);
    }

    /**
     * 画像保存が可能な画面かどうかを判定する。
     *
     * @param urlString URL
     * @return 画像保存が可能であればtrue、そうでなければfalse
     */
    public static boolean isSavableImagePageUrl(final String urlString) {
        // A plain prefix test on the raw string, so the caller must pass a non-null URL.
        return urlString.startsWith(SavableImagePageUrl.URL1.url);
    }

    /**
     * 日付文字をフォーマットする。
     *
     * @param dateStr 日付文字列
     * @return フォーマットした後の文字列
     */
    public static String formatDateString(final String dateStr) {

        // The weekday name in the parentheses follows the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日(E)", Locale.getDefault());
        Date date = null;

        // 日付文字列から日付オブジェクトを生成
        try {
            // First tries the default-locale date style; if that fails, the string is read as
            // milliseconds since the epoch.
            date = DateFormat.getDateInstance().parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // UNIXタイムスタンプの数値文字列として日付オブジェクトを生成
        if(date == null) {
            try {
                date = new Date(Long.parseLong(dateStr));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // Returns an empty string when neither parse works, instead of throwing.
        return date == null ? "" : dateFormat.format(date);
    }
}
