/*
 * Tests the registration flow when the app first starts. FcmManager.onTokenRefresh delivers the
 * token, MainActivity shows a popup asking about notifications, and the yes or no choice decides
 * what reaches the local WebApiServer, which keeps the last whole request per user id. Before any
 * user is stored, requests go under the empty user id "". The token and the choice can come in
 * either order: firstStart delivers the token first, and
 * aTokenThatComesAfterTheChoiceMovesTheFlowOn makes the choice first. With the server stopped, a
 * choice ends in an error dialog that closes the app.
 */
package jp.obnodex.digimerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import jp.obnodex.digimerce.activity.MainActivity;
import jp.obnodex.digimerce.data.UserProfile;
import jp.obnodex.digimerce.fcm.FcmManager;

public class PushRegistrationTest extends AppTestBase {

    /**
     * The preferences that a yes turns on.
     */
    private static final String[] NOTIFICATION_KEYS = {"notification", "post_position", "win5", "favorite", "pog", "info"};

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);

    /** A first start as the host makes it: Firebase delivers the token, then the app starts. */
    private MainActivity firstStart() {
        // The token comes first and then the activity starts, so the popup finds a token already
        // there.
        Robolectric.setupService(FcmManager.class).onTokenRefresh();
        drain();
        return startMain(null);
    }

    private MainActivity choose(int buttonId) {
        MainActivity activity = firstStart();
        // The click is made on the popup's own content view, so it does not depend on touch
        // routing.
        shadowOf(mApp).getLatestPopupWindow().getContentView().findViewById(buttonId).performClick();
        drain();
        return activity;
    }

    @Test
    public void tokenRefreshSendsTheTokenForTheStoredUser() {
        UserProfile.getInstance().setUserId(mApp, "u123");
        Robolectric.setupService(FcmManager.class).onTokenRefresh();
        drain();
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token is also saved under "REGID".
        assertEquals(token, mPrefs.getString("REGID", ""));
        // The server keeps only requests that passed its check, which requires every typeN to be
        // "1" or "2". So a map here means the whole request was accepted.
        Map<String, String> sent = server.getRegistration("u123");
        assertEquals(token, sent.get("registrationId"));
        // These are the values sent when the user has no settings yet: type1 "2" and eastWestDiv
        // "0".
        assertEquals("2", sent.get("type1"));
        assertEquals("0", sent.get("eastWestDiv"));
    }

    @Test
    public void firstStartShowsThePopupAndTheMenuKeyStaysShut() {
        MainActivity activity = firstStart();
        assertTrue(shadowOf(mApp).getLatestPopupWindow().isShowing());
        // While the popup is up, the menu key leaves the menu closed.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertFalse(menuItem(activity, R.string.menu_refresh).isShown());
        // a tap on the menu button, through the window's view tree, lands on the dim layer
        View button = activity.findViewById(R.id.menuButton);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // The centre of the menu button in window coordinates, as the touch events need.
        float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
        View root = activity.getWindow().getDecorView();
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // The main looper is idled so any click posted by the touch has run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menuItem(activity, R.string.menu_refresh).isShown());
        // nothing is sent before the choice
        assertNull(server.getRegistration(""));
    }

    @Test
    public void yesRegistersSendsSettingsAndTurnsNotificationsOn() {
        choose(R.id.buttonYes);
        PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
        assertFalse(popup.isShowing());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.getRegistration("").get("registrationId"));
        assertNotNull(server.getSettings(""));
        for (String key : NOTIFICATION_KEYS) {
            // The key is used as the assert message, so a failure names the preference that stayed
            // off.
            assertTrue(key, mPrefs.getBoolean(key, false));
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        startMain(null);
        // The latest popup is still the same object, so the second start shows no new popup.
        assertSame(popup, shadowOf(mApp).getLatestPopupWindow());
    }

    @Test
    public void aTokenThatComesAfterTheChoiceMovesTheFlowOn() {
        startMain(null);
        // The choice is made before any token exists. It sends nothing until onTokenRefresh below
        // supplies one.
        shadowOf(mApp).getLatestPopupWindow().getContentView().findViewById(R.id.buttonNo).performClick();
        drain();
        assertNull(server.getRegistration(""));
        Robolectric.setupService(FcmManager.class).onTokenRefresh();
        drain();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.getRegistration("").get("registrationId"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noRegistersOnly() {
        choose(R.id.buttonNo);
        assertNotNull(server.getRegistration(""));
        // No registers the token but sends no settings and leaves "notification" off.
        assertNull(server.getSettings(""));
        assertFalse(mPrefs.getBoolean("notification", false));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noServerShowsTheErrorThatClosesTheApp() {
        stopServer();
        MainActivity activity = choose(R.id.buttonYes);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.dialog_connect_error_and_finish_app),
                shadowOf(dialog).getMessage().toString());
        // Pressing OK on this dialog finishes MainActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        drain();
        assertTrue(activity.isFinishing());
    }
}
