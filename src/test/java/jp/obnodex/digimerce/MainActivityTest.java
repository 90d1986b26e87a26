/*
 * Drives MainActivity through its launch intent, new intents, simulated page loads, menu items and
 * hardware keys. It checks the URL loaded in the web view, button visibility, the stored user
 * profile, dialogs and started screens. A push choice is stored before each test so the
 * first-access prompt stays out of the way, and pages are replayed with loadPage because the
 * shadow web view fires no client events.
 */
package jp.obnodex.digimerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.obnodex.digimerce.activity.MainActivity;
import jp.obnodex.digimerce.activity.NotificationHistoryActivity;
import jp.obnodex.digimerce.activity.SettingsActivity;
import jp.obnodex.digimerce.data.UserProfile;
import jp.obnodex.digimerce.fcm.FcmManager;
import jp.obnodex.digimerce.view.CustomWebView;

public class MainActivityTest extends AppTestBase {

    /** HTML as a web view's outerHTML gives it: unclosed void elements, entities as they are. */
    private static final String USER_INPUTS = "<html><head><meta charset=\"utf-8\"></head>"
            + "<body><p>ようこそ&nbsp;さん<br></p><form>"
            + "<input type=\"hidden\" name=\"obnodex_user_id\" value=\"u123\">"
            + "<input type=\"hidden\" name=\"obnodex_course\" value=\"2\"></form></body></html>";

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void pushChoiceMade() {
        // the opt-in popup has its own tests
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean(FcmManager.PREFS_KEY_PUSH_ALL_ENABLED, false).commit();
    }

    private static String loaded(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static boolean visible(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startLoadsTheGivenUrlOnlyInsideTheWebViewDomains() {
        // Without a URL, or with a URL outside the allowed domains, the activity loads the site
        // root instead.
        assertEquals("https://www.keiba-app.example", loaded(startMain(null)));
        assertEquals(TOP, loaded(startMain(TOP)));
        assertEquals("https://www.keiba-app.example", loaded(startMain("https://evil.example/")));
    }

    @Test
    public void topPageMarkupGivesTheSignedInUser() throws Exception {
        MainActivity activity = startMain(null);
        UserProfile profile = UserProfile.getInstance();

        // Markup without the user fields stores nothing, so the ID stays the empty string.
        loadPage(webView(activity), TOP, "<html><body><input type=\"text\" name=\"q\" value=\"x\"/></body></html>");
        assertEquals("", profile.getUserId(mApp));

        String ipat = "https://www.ipat.jra.go.jp/";
        // On a page that is not a top page, no reader script is injected, so the markup is never
        // read and the last URL stays the page itself.
        loadPage(webView(activity), ipat, USER_INPUTS);
        assertEquals(ipat, loaded(activity));
        assertEquals("", profile.getUserId(mApp));

        loadPage(webView(activity), TOP, USER_INPUTS);
        assertEquals("u123", profile.getUserId(mApp));
        // A course value of 2 is expected to map to PREMIUM.
        assertEquals(UserProfile.MemberType.PREMIUM, profile.getMemberType(mApp));
    }

    @Test
    public void buttonsFollowThePage() throws Exception {
        MainActivity activity = startMain(null);
        CustomWebView view = webView(activity);
        // The menu button shows on the top page and on the auweb path, and hides on the news page.
        loadPage(view, TOP, null);
        assertTrue(visible(activity, R.id.menuButton));
        assertFalse(visible(activity, R.id.buttonMoveToHome));
        loadPage(view, "https://www.keiba-app.example/auweb/", null);
        assertTrue(visible(activity, R.id.menuButton));
        loadPage(view, "https://www.keiba-app.example/w/news.html", null);
        assertFalse(visible(activity, R.id.menuButton));

        // On the outside site the home button appears, and clicking it loads the purchase-list
        // page.
        loadPage(view, "https://www.ipat.jra.go.jp/", null);
        assertTrue(visible(activity, R.id.buttonMoveToHome));
        activity.findViewById(R.id.buttonMoveToHome).performClick();
        assertEquals("https://www.racing-site.example/w/purchase/list.html", loaded(activity));
    }

    @Test
    public void refreshItemCancelsWhileLoadingAndReloadsAfter() {
        MainActivity activity = startMain(TOP);
        CustomWebView view = webView(activity);
        // No page has started yet, so no cancel item exists.
        assertNull(menuItem(activity, R.string.menu_cancel));

        // While a load is in progress, the refresh slot shows cancel, and pressing it must not
        // reload.
        shadowOf(view).getWebViewClient().onPageStarted(view, TOP, null);
        activity.findViewById(R.id.menuButton).performClick();
        menuItem(activity, R.string.menu_cancel).performClick();
        assertEquals(0, shadowOf(view).getReloadInvocations());

        // Once the page finishes, cancel reverts to refresh, which reloads exactly once.
        shadowOf(view).getWebViewClient().onPageFinished(view, TOP);
        assertNull(menuItem(activity, R.string.menu_cancel));
        menuItem(activity, R.string.menu_refresh).performClick();
        assertEquals(1, shadowOf(view).getReloadInvocations());
    }

    @Test
    public void finishAsksWithTheAppName() {
        MainActivity activity = startMain(null);
        activity.findViewById(R.id.menuButton).performClick();
        menuItem(activity, R.string.menu_finish).performClick();
        // The confirmation text is expected to contain the app name.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("競馬アプリを終了しますか？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // drain runs any posted or background work that the answer started before the finishing
        // state is checked.
        drain();
        assertFalse(activity.isFinishing());

        // menuItem finds hidden buttons too, so the item is clicked without reopening the menu.
        menuItem(activity, R.string.menu_finish).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        drain();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void historyAndSettingsItemsOpenTheirScreens() {
        MainActivity activity = startMain(null);
        menuItem(activity, R.string.menu_history).performClick();
        assertEquals(NotificationHistoryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        menuItem(activity, R.string.menu_settings).performClick();
        // Settings opens nothing until a user ID is stored.
        assertNull(shadowOf(activity).getNextStartedActivity());
        UserProfile.getInstance().setUserId(mApp, "u123");
        menuItem(activity, R.string.menu_settings).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuAndBackKeys() {
        MainActivity activity = startMain(null);
        CustomWebView view = webView(activity);
        // The menu key toggles the overlay; isShown is false while the overlay around the button
        // is hidden.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(menuItem(activity, R.string.menu_refresh).isShown());
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertFalse(menuItem(activity, R.string.menu_refresh).isShown());

        activity.findViewById(R.id.menuButton).performClick();
        shadowOf(view).setCanGoBack(true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With the menu open, back only closes it and is consumed; the web view goes back on the
        // next press.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(menuItem(activity, R.string.menu_refresh).isShown());
        assertEquals(0, shadowOf(view).getGoBackInvocations());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(view).getGoBackInvocations());
    }

    @Test
    public void newIntentsLoadOnlyAllowedUrls() {
        // Kept as a controller so that newIntent can deliver further intents to the same activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(mApp, MainActivity.class).putExtra(MainActivity.INTENT_KEY_URL, TOP)).setup();
        MainActivity activity = controller.get();
        String news = "https://www.keiba-app.example/w/news.html?push=1";
        // A URL on the allowed domain that carries the push parameter is loaded as given.
        controller.newIntent(new Intent(mApp, MainActivity.class).putExtra(MainActivity.INTENT_KEY_URL, news));
        assertEquals(news, loaded(activity));
        controller.newIntent(new Intent(mApp, MainActivity.class)
                .putExtra(MainActivity.INTENT_KEY_URL, "https://evil.example/"));
        assertEquals(news, loaded(activity));
        // An intent with no URL extra sends the web view back to the site root.
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        assertEquals("https://www.keiba-app.example", loaded(activity));
    }
}
