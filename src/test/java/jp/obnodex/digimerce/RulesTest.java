/*
 * Tests three helpers. Consts.isWebViewUrlDomain decides which URLs stay in the WebView,
 * UrlUtils.appendParamForPush adds the push marker to a URL, and Consts.formatDateString turns a
 * push's date text into the shown form.
 */
package jp.obnodex.digimerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;

import jp.obnodex.digimerce.base.Consts;
import jp.obnodex.digimerce.util.UrlUtils;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void webViewDomainsMatchWholeLabelsAndRefuseTheApk() {
        assertTrue(Consts.isWebViewUrlDomain(mContext, "https://x.docomo.ne.jp/a"));
        // A host only ending in the same letters is refused, since the match is on whole labels.
        assertFalse(Consts.isWebViewUrlDomain(mContext, "https://evildocomo.ne.jp/a"));
        // Links to the app download, as a folder or as an .apk, are refused even on the app's own
        // host.
        assertFalse(Consts.isWebViewUrlDomain(mContext, "https://www.keiba-app.example/wp/apk_dl/"));
        assertFalse(Consts.isWebViewUrlDomain(mContext, "https://www.keiba-app.example/keiba-app.apk"));
        assertFalse(Consts.isWebViewUrlDomain(mContext, "not a url"));
    }

    @Test
    public void pushParameterIsAddedToTheQuery() {
        // The push parameter is joined to the existing query with & and goes before the #fragment.
        assertEquals("https://www.keiba-app.example/w/a.html?id=5&push=1#top",
                UrlUtils.appendParamForPush("https://www.keiba-app.example/w/a.html?id=5#top", 1));
    }

    @Test
    public void datesFallBackToEpochMillisThenToEmpty() throws Exception {
        assertEquals("12月12日(Sat)", Consts.formatDateString("Dec 12, 2026"));
        long millis = DateFormat.getDateInstance().parse("Dec 12, 2026").getTime();
        // A count of epoch milliseconds as text gives the same date. Here it is taken from parsing
        // the same text with the default DateFormat.
        assertEquals("12月12日(Sat)", Consts.formatDateString(String.valueOf(millis)));
        // Text that is neither a date nor a number gives "".
        assertEquals("", Consts.formatDateString("someday"));
    }
}
