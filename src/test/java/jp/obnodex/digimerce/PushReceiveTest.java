/*
 * Tests what the app does with an incoming push. Payloads built by push() go to
 * FCMFirebaseMessagingService.onMessageReceived, and the tests then check three results: the
 * history kept by RaceInfoStore, the posted notification and the screen it opens, and the dialog
 * activity the service starts when the "notification" preference is on. The dialog tests also
 * depend on the member type in the UserProfile singleton and on the "notification_detail"
 * preference. The history screen is checked for paging and for opening links. The `?push=` value
 * in each URL that is opened shows where it was opened from: 1 for the notification, 0 for the
 * dialog and 2 for the history.
 */
package jp.obnodex.digimerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.obnodex.digimerce.activity.MainActivity;
import jp.obnodex.digimerce.activity.NotificationHistoryActivity;
import jp.obnodex.digimerce.activity.PushNotificationDialogActivity;
import jp.obnodex.digimerce.data.RaceInfo;
import jp.obnodex.digimerce.data.RaceInfoStore;
import jp.obnodex.digimerce.data.UserProfile;
import jp.obnodex.digimerce.fcm.FCMFirebaseMessagingService;

public class PushReceiveTest extends AppTestBase {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * One finished race as a data payload. Each of first, second and third holds a JSON array with
     * one horse, so the tests expect three horses in total, one per place.
     */
    private static Map<String, String> push(String message, String link) {
        Map<String, String> data = new HashMap<>();
        data.put("data1", "Dec 12, 2026");
        data.put("data2", "レース結果");
        data.put("data3", message);
        data.put("LinkURL", link);
        data.put("HasDetail", "true");
        data.put("first", "[{\"name\":\"ホースA\",\"num\":\"3\"}]");
        data.put("second", "[{\"name\":\"ホースB\",\"num\":\"7\"}]");
        data.put("third", "[{\"name\":\"ホースC\",\"num\":\"1\"}]");
        return data;
    }

    /**
     * setup() takes the activity through create, start and resume with the given intent. drain()
     * runs before any view is read.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        drain();
        return activity;
    }

    private PushNotificationDialogActivity receiveAndOpenDialog() {
        // The preference has to be committed before the push arrives. With it off, no dialog is
        // started, as the first test shows.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("notification", true).commit();
        Robolectric.setupService(FCMFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage(push("1着確定", TOP)));
        // Robolectric only records the intent passed to startActivity, so the test launches the
        // dialog itself from that recorded intent.
        Intent dialog = shadowOf(mApp).getNextStartedActivity();
        return start(PushNotificationDialogActivity.class, dialog);
    }

    @Test
    public void pushesGoToHistoryNotificationAndDialog() throws Exception {
        FCMFirebaseMessagingService service = Robolectric.setupService(FCMFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(push("first", TOP)));
        service.onMessageReceived(new RemoteMessage(push("second", "https://www.keiba-app.example/w/news.html")));

        List<RaceInfo> history = RaceInfoStore.load(mApp);
        // The history keeps both pushes with the newest first, so index 0 is "second".
        assertEquals(2, history.size());
        assertEquals("second", history.get(0).message);
        assertEquals(3, history.get(0).horses.size());
        // the notification setting is off: no dialog
        assertNull(shadowOf(mApp).getNextStartedActivity());

        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(nm).getAllNotifications();
        // Two pushes leave only one posted notification, so the second one has taken the place of
        // the first.
        assertEquals(1, notifications.size());
        Intent[] intents = shadowOf(notifications.get(0).contentIntent).getSavedIntents();
        // The content intent carries the whole task stack with the parents first, so the screen
        // that is actually opened comes last.
        Intent open = intents[intents.length - 1];
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The push's own link plus `push=1`, which marks a URL opened from the notification.
        assertEquals("https://www.keiba-app.example/w/news.html?push=1",
                open.getStringExtra(MainActivity.INTENT_KEY_URL));

        // a push without a link is still notified
        Map<String, String> noLink = push("third", TOP);
        noLink.remove("LinkURL");
        service.onMessageReceived(new RemoteMessage(noLink));
        // Only one notification stays posted, so index 0 is the newest one.
        Notification last = shadowOf(nm).getAllNotifications().get(0);
        // endsWith is used because the text may start with other words before the message.
        assertTrue(last.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("third"));
    }

    @Test
    public void dialogShowsTheDataAndHorsesForPremiumWithDetail() {
        // Member type "2" together with notification_detail on is what lets the horse rows show.
        // freeMemberSeesNoHorses uses "0" and gets GONE.
        UserProfile.getInstance().setMemberType(mApp, "2");
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("notification_detail", true).commit();
        PushNotificationDialogActivity dialog = receiveAndOpenDialog();

        assertEquals("レース結果", ((TextView) dialog.findViewById(R.id.dataType)).getText().toString());
        // The message is shown after a prefix and two spaces, so only the end of the text is
        // compared.
        assertTrue(((TextView) dialog.findViewById(R.id.message)).getText().toString().endsWith("  1着確定"));
        LinearLayout race = dialog.findViewById(R.id.layoutRace);
        assertEquals(View.VISIBLE, race.getVisibility());
        // There is one row per place, so row 1 is the second-place horse from push(), ホースB.
        assertEquals(3, race.getChildCount());
        assertEquals("ホースB", ((TextView) race.getChildAt(1).findViewById(R.id.horseName)).getText().toString());
        View close = dialog.findViewById(R.id.buttonClose);
        // A size above zero shows that the close button was laid out and did not collapse.
        assertTrue(close.getWidth() > 0 && close.getHeight() > 0);

        dialog.findViewById(R.id.buttonConfirm).performClick();
        Intent open = shadowOf(dialog).getNextStartedActivity();
        // The confirm button opens the push's link with `push=0` and closes the dialog.
        assertEquals(TOP + "?push=0", open.getStringExtra(MainActivity.INTENT_KEY_URL));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void freeMemberSeesNoHorses() {
        UserProfile.getInstance().setMemberType(mApp, "0");
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("notification_detail", true).commit();
        PushNotificationDialogActivity dialog = receiveAndOpenDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.layoutRace).getVisibility());

        dialog.findViewById(R.id.buttonHistory).performClick();
        assertEquals(NotificationHistoryActivity.class.getName(),
                shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void historyPagesThirtyAtATimeAndOpensLinks() {
        ArrayList<RaceInfo> list = new ArrayList<>();
        // 45 entries make one full page of 30 plus 15 left over, which the next button's label
        // gives.
        for (int i = 0; i < 45; i++) {
            RaceInfo info = new RaceInfo();
            info.message = "m" + i;
            info.linkUrl = TOP;
            list.add(info);
        }
        RaceInfoStore.save(mApp, list);
        NotificationHistoryActivity history = start(NotificationHistoryActivity.class,
                new Intent(mApp, NotificationHistoryActivity.class));
        ListView listView = history.findViewById(R.id.listView);
        assertEquals(View.GONE, history.findViewById(R.id.emptyView).getVisibility());
        // One extra row at each end around the first 30 entries: 1 + 30 + 1 = 32.
        assertEquals(1 + 30 + 1, listView.getAdapter().getCount());

        Button next = listView.findViewById(R.id.buttonNext);
        assertEquals("次の15件を表示", next.getText().toString());
        next.performClick();
        // After the click all 45 entries are shown, and the row holding the button is gone, which
        // leaves 1 + 45.
        assertEquals(1 + 45, listView.getAdapter().getCount());

        // Position 1 is the first entry, coming after the extra row at 0. Opening it adds
        // `push=2`.
        View row = listView.getAdapter().getView(1, null, listView);
        listView.performItemClick(row, 1, 0);
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(TOP + "?push=2", open.getStringExtra(MainActivity.INTENT_KEY_URL));
    }

    @Test
    public void emptyHistoryShowsTheEmptyText() {
        NotificationHistoryActivity history = start(NotificationHistoryActivity.class,
                new Intent(mApp, NotificationHistoryActivity.class));
        assertEquals(View.VISIBLE, history.findViewById(R.id.emptyView).getVisibility());
    }
}
