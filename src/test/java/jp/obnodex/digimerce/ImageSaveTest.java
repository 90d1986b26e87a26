/*
 * Tests the saving of long-pressed images from MainActivity. Each test stores a push choice and
 * mounts external storage, places a web view hit on an image link, fires the web view's long-click
 * listener, and checks the files written under the digimerce folder and the latest toast. The
 * cases cover numbered saves, which links and pages are refused, and the paths for missing storage
 * or missing write permission, including the save that follows a granted permission request.
 */
package jp.obnodex.digimerce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.obnodex.digimerce.activity.MainActivity;
import jp.obnodex.digimerce.fcm.FcmManager;

public class ImageSaveTest extends AppTestBase {

    private static final String TICKET = "https://www.keiba-app.example/wp/collection/ticket/";
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2, 3};
    /**
     * NO_WRAP keeps the Base64 payload on one line, so the URL is a single unbroken string.
     */
    private static final String DATA_URL = "data:image/jpeg;base64," + Base64.encodeToString(JPEG, Base64.NO_WRAP);

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void storageReady() {
        // Any stored value of this key counts as a push choice already made; commit writes it
        // before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean(FcmManager.PREFS_KEY_PUSH_ALL_ENABLED, false).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** MainActivity on the page, with a long press landing on an image linked to the URL. */
    private static MainActivity pressOn(String page, String imageUrl) {
        MainActivity activity = startMain(page);
        shadowOf(webView(activity)).setHitTestResult(
                ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, imageUrl));
        return activity;
    }

    /** The web view hands a long press to its View's listener. */
    private static boolean longPress(MainActivity activity) {
        // Returns what the listener returns, which the tests expect to be true in the saving
        // cases.
        return shadowOf(webView(activity)).getOnLongClickListener().onLongClick(webView(activity));
    }

    private static File saved(int n) {
        // Names follow the default-locale date: saved(3) is the eight-digit date, then _3 and
        // .jpg, inside digimerce.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        return new File(Environment.getExternalStorageDirectory(), "digimerce/" + today + "_" + n + ".jpg");
    }

    @Test
    public void longPressesSaveNumberedJpegs() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = pressOn(TICKET, DATA_URL);
        assertTrue(longPress(activity));
        assertTrue(longPress(activity));
        assertArrayEquals(JPEG, Files.readAllBytes(saved(1).toPath()));
        assertArrayEquals(JPEG, Files.readAllBytes(saved(2).toPath()));
        // The success toast ends with the saved file's absolute path.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(saved(2).getAbsolutePath()));
        // after one of today's files is deleted, the next save takes a free number, not _2 again
        assertTrue(saved(1).delete());
        assertTrue(longPress(activity));
        // With _1 gone, one of today's files remains, yet the expected name is _3, so the next
        // number is not the file count plus one.
        assertTrue(saved(3).exists());
    }

    @Test
    public void onlyDataImagesOnTheTicketPageAreSaved() {
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A web link is refused even on the ticket page, and a data image is refused on the top
        // page; both presses go unhandled.
        assertFalse(longPress(pressOn(TICKET, "https://www.keiba-app.example/a.jpg")));
        assertFalse(longPress(pressOn(TOP, DATA_URL)));
        // a non-http link without the marker, or a cut-off payload, fails with a toast
        longPress(pressOn(TICKET, "file:///sdcard/a.jpg"));
        assertEquals(mApp.getString(R.string.message_save_image_failed), ShadowToast.getTextOfLatestToast());
        // Dropping the last three characters leaves a cut-off Base64 payload.
        longPress(pressOn(TICKET, DATA_URL.substring(0, DATA_URL.length() - 3)));
        assertEquals(mApp.getString(R.string.message_save_image_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(saved(1).exists());
    }

    @Test
    public void noStorageOrNoPermissionTellsTheUser() {
        // With storage unmounted and no permission granted, the expected message is the no-sdcard
        // one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MainActivity activity = pressOn(TICKET, DATA_URL);
        longPress(activity);
        assertEquals(mApp.getString(R.string.message_save_image_no_sdcard), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        longPress(activity);
        assertEquals(mApp.getString(R.string.message_save_image_no_permission), ShadowToast.getTextOfLatestToast());
        assertFalse(saved(1).exists());

        // The pending permission request carries the image URL as its second entry.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(DATA_URL, asked[1]);
        // Only the first result is a grant, and the save still happens, so the denied second entry
        // does not block it.
        activity.onRequestPermissionsResult(1, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(saved(1).exists());
    }
}
