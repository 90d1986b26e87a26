/*
 * Tests SettingsActivity and its SettingFragment. The member type stored in UserProfile decides
 * which preferences can be changed. Apply sends the chosen values to the server's settings call
 * for the stored user and closes the screen on success, while Cancel puts the old values back. The
 * activity is built through an ActivityController so the tests can leave the screen while a send
 * is still running. After a send that finishes late, the preferences keep the new values if it
 * succeeded and return to the old ones if it failed.
 */
package jp.obnodex.digimerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import jp.obnodex.digimerce.activity.SettingFragment;
import jp.obnodex.digimerce.activity.SettingsActivity;
import jp.obnodex.digimerce.data.UserProfile;

public class SettingsTest extends AppTestBase {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Kept so the tests can pause, stop and destroy the screen partway through.
     */
    private ActivityController<SettingsActivity> mController;
    private SettingsActivity mActivity;

    /**
     * The user id and member type are set before the activity is built, because the fragment reads
     * them when it is created.
     */
    private SettingFragment open(String memberType) {
        UserProfile.getInstance().setUserId(mApp, "u123");
        UserProfile.getInstance().setMemberType(mApp, memberType);
        mController = Robolectric.buildActivity(SettingsActivity.class).setup();
        mActivity = mController.get();
        return (SettingFragment) mActivity.getFragmentManager().findFragmentById(R.id.settingFragment);
    }

    /** Chooses place "中央" and checks win5, as a user would on the screen. */
    private SettingFragment change() {
        SettingFragment fragment = open("2");
        // Apply stays disabled until a value changes.
        assertFalse(mActivity.findViewById(R.id.buttonApply).isEnabled());
        ((ListPreference) fragment.findPreference(SettingFragment.PREFS_KEY_PLACE)).setValue("1");
        ((CheckBoxPreference) fragment.findPreference(SettingFragment.PREFS_KEY_WIN5)).setChecked(true);
        return fragment;
    }

    @Test
    public void memberTypeDecidesWhatCanBeChanged() {
        SettingFragment free = open("0");
        assertFalse(free.findPreference("favorite").isEnabled());
        assertFalse(free.findPreference("pog").isEnabled());
        assertFalse(free.findPreference("default_page").isEnabled());
        assertFalse(free.findPreference("notification_detail").isEnabled());
        // Preferences reserved for paid members have their summary ending in （有料会員限定）.
        assertTrue(free.findPreference("pog").getSummary().toString().endsWith("（有料会員限定）"));
        // The version title ends with two spaces and then the version name.
        assertTrue(free.findPreference("version").getTitle().toString().endsWith("  1.0.0"));

        SettingFragment premium = open("2");
        assertTrue(premium.findPreference("notification_detail").isEnabled());
        assertTrue(premium.findPreference("favorite").isEnabled());
    }

    @Test
    public void applySendsTheChosenSettingsAndCloses() {
        SettingFragment fragment = change();
        assertEquals("中央", fragment.findPreference(SettingFragment.PREFS_KEY_PLACE).getSummary().toString());
        assertTrue(mActivity.findViewById(R.id.buttonApply).isEnabled());

        mActivity.findViewById(R.id.buttonApply).performClick();
        drain();
        Map<String, String> sent = server.getSettings("u123");
        // Place "1" is sent as eastWestDiv "1", and type1 is still "2" as it was before the
        // change.
        assertEquals("1", sent.get("eastWestDiv"));
        assertEquals("1", sent.get("type3"));
        assertEquals("1", sent.get("type4"));
        assertEquals("2", sent.get("type1"));
        // The screen closes only after the send has succeeded.
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void applyWithoutServerShowsTheError() {
        change();
        stopServer();
        mActivity.findViewById(R.id.buttonApply).performClick();
        drain();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.dialog_connect_error), shadowOf(dialog).getMessage().toString());
        // On failure the error dialog shows and the screen stays open.
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void leavingWhileSendingKeepsWhatTheServerGot() {
        change();
        mActivity.findViewById(R.id.buttonApply).performClick();
        // The screen is destroyed before drain(), so the send finishes after it is gone. The
        // server still gets the values and the preferences keep them.
        mController.pause().stop().destroy();
        drain();
        assertEquals("1", server.getSettings("u123").get("eastWestDiv"));
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(mApp).getString("place", null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("win5", false));

        // a failed send, with the screen left, restores the values from before
        stopServer();
        SettingFragment fragment = open("2");
        ((ListPreference) fragment.findPreference(SettingFragment.PREFS_KEY_PLACE)).setValue("2");
        mActivity.findViewById(R.id.buttonApply).performClick();
        mController.pause().stop().destroy();
        drain();
        // The failed send of "2" leaves "1", the value from the earlier successful send.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(mApp).getString("place", null));
    }

    @Test
    public void cancelRestoresTheOldValues() {
        change();
        mActivity.findViewById(R.id.buttonCancel).performClick();
        // Cancel brings back "0" and win5 off, the values from before the change, and closes the
        // screen with no send and no drain().
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(mApp).getString("place", null));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("win5", true));
        assertTrue(mActivity.isFinishing());
    }
}
