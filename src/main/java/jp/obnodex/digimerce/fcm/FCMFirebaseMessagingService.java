/*
 * Handles each incoming FCM data message. It makes sure the "ObnoDex" channel exists, builds a
 * RaceInfo from payload keys, puts it at the front of the stored history, and, if the user enabled
 * it, opens a dialog activity. It then posts a system notification whose tap opens MainActivity
 * with the link when the link's domain is handled in-app, or a plain VIEW intent otherwise. Every
 * message is posted with the same tag and id, so a new notification replaces the previous one
 * instead of stacking.
 */
package jp.obnodex.digimerce.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.obnodex.digimerce.R;
import jp.obnodex.digimerce.activity.MainActivity;
import jp.obnodex.digimerce.activity.PushNotificationDialogActivity;
import jp.obnodex.digimerce.base.Consts;
import jp.obnodex.digimerce.data.RaceInfo;
import jp.obnodex.digimerce.data.RaceInfoStore;
import jp.obnodex.digimerce.data.UserProfile;
import jp.obnodex.digimerce.util.LogUtils;
import jp.obnodex.digimerce.util.UrlUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * FCMのイベント処理.
 *
 */
public class FCMFirebaseMessagingService extends FirebaseMessagingService {

    // --------------------------------------------------------------------------------------------
    // パブリックメソッド
    // --------------------------------------------------------------------------------------------

    /**
     * 通知チャンネルの作成．
     *AndroidのOSが8.0未満の場合は何もしない．
     */
    public void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //Android ver.8未満は通知チャンネルの指定がないため，通知の設定をせずにreturn．
            return;
        }

        // The channel id "ObnoDex" created here must match the id set on the builder later, or the
        // notification is not shown on API 26 and above.
        NotificationManager mgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        //通知チャンネルの作成
        NotificationChannel channel = new NotificationChannel(
                "ObnoDex",
                "通知",
                NotificationManager.IMPORTANCE_DEFAULT);
        // An empty description is passed as a single space.
        channel.setDescription(" ");

        mgr.createNotificationChannel(channel);

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        LogUtils.d("# FcmFirebaseMessagingService.onMessageReceived() # ");
        
        // プッシュ通知のデータを取得
        Map<String, String> data = remoteMessage.getData();

        //サービス未開始時上のために通知チャンネルを作成します．（すでに作成済みの場合，呼んでも何もしません．）
        createChannel();

        // Any key missing from the payload leaves its field null, except the link, which is empty.
        Context context = getApplicationContext();
        
        // 届いたデータからレース情報を生成する
        // XXX データ内容に欠落があるとnullが入る
        RaceInfo raceInfo = new RaceInfo();
        
        // 日付
        raceInfo.date = data.get("data1");
        // Each field is logged right after it is read, so a missing key shows in the log as
        // [null].
        LogUtils.d("# FcmFirebaseMessagingService.onMessageReceived() # info.date=[" + raceInfo.date + "]");
        
        // データ種別
        raceInfo.dataType = data.get("data2");
        LogUtils.d("# FcmFirebaseMessagingService.onMessageReceived() # info.dataType=[" + raceInfo.dataType + "]");

        // 遷移先URL
        raceInfo.linkUrl = data.containsKey("LinkURL") ? data.get("LinkURL") : "";
        LogUtils.d("# FcmFirebaseMessagingService.onMessageReceived() # info.linkUrl=[" + raceInfo.linkUrl + "]");
        
        // 通知メッセージ
        raceInfo.message = data.get("data3");
        LogUtils.d("# FcmFirebaseMessagingService.onMessageReceived() # info.message=[" + raceInfo.message + "]");
        
        // レース結果・払い戻しデータフラグ
        raceInfo.hasDetail = stringToBoolean(data.get("HasDetail"));
        // Only the exact text "true", ignoring case, sets the flag; a missing key gives false.
        LogUtils.d("# FcmFirebaseMessagingService.onMessageReceived() # info.hasDetail=[" + raceInfo.hasDetail + "]");

        // レース結果・払い戻しデータ
        if (raceInfo.hasDetail)
        {
            // Places are added in the order first, second, third, and every horse in one place's
            // array gets that place number. For example, one entry under "first" and two under
            // "second" give three horses with orders 1, 2 and 2.
            raceInfo.horses = new ArrayList<RaceInfo.Horse>();

            try
            {
                // 着順ごとに取得
                String first = data.get("first");
                if (!TextUtils.isEmpty(first))
                {
                    raceInfo.horses.addAll(parseHorseInfo(first, 1));
                }

                String second = data.get("second");
                if (!TextUtils.isEmpty(second))
                {
                    raceInfo.horses.addAll(parseHorseInfo(second, 2));
                }

                String third = data.get("third");
                if (!TextUtils.isEmpty(third))
                {
                    raceInfo.horses.addAll(parseHorseInfo(third, 3));
                }
            }
            catch(Exception e)
            {
                // If one place's JSON fails to parse, the horses already added stay in the list
                // and the later places are skipped.
                e.printStackTrace();
            }
        }

        // レース詳細ページテキスト情報フラグ
        raceInfo.hasDetailText = stringToBoolean(data.get("HasDetailText"));

        // レース詳細ページテキスト情報
        if (raceInfo.hasDetailText) {
            // When the flag is false, detailText stays null even if the payload has a DetailText
            // key.
            raceInfo.detailText = data.get("DetailText");
        }

        LogUtils.d("LinkURL : " + raceInfo.linkUrl);

        // レース情報を保存
        ArrayList<RaceInfo> raceInfoList = RaceInfoStore.load(context);
		// The newest entry goes to index 0, so the history reads newest first; the whole list is
		// rewritten on each message.
		raceInfoList.add(0, raceInfo);
		RaceInfoStore.save(context, raceInfoList);

        // 設定画面で通知ダイアログ有効化されている場合はダイアログ表示
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // This preference defaults to false, so the dialog is shown only after the user has
        // switched it on.
        boolean notification = sp.getBoolean("notification", false);

        if (notification) {
            // 通知表示
            // （アプリ中の画面を変えないために、ここでdialogThemeを使ってダイアログを表示）
            Intent i = new Intent(context, PushNotificationDialogActivity.class);
            // RaceInfo and its Horse entries are Serializable, which lets the record travel as an
            // extra.
            i.putExtra(PushNotificationDialogActivity.INTENT_KEY_RACE_INFO, raceInfo);
            // NEW_TASK is needed because the activity is started from a service context rather
            // than an activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }

        // プッシュ通知表示
        String title = Consts.formatDateString(raceInfo.date) + "  " + raceInfo.message;

        UserProfile userProfile = UserProfile.getInstance();
        // The app name resource id is used as the notification id, so it is the same for every
        // message.
        int notificationId = userProfile.getApplicationNameId(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        // The title resource is formatted with dataType, so a missing data2 key puts "null" into
        // the text.
        String notificationTitle = context.getString(R.string.notification_title, raceInfo.dataType);

        // Android Ver.5以上と以下で処理を分岐
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // API 24 and above get a separate small icon; API 21 to 23 use the other one, and both
            // get the app icon as the large icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // アイコンを変える
                builder.setSmallIcon(R.drawable.notification7);
            } else {
                // アイコンを変える
                builder.setSmallIcon(R.drawable.notification);
            }

            // アイコンを変える
            Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
            builder.setLargeIcon(icon);
        } else {
            // アイコンを変える
            builder.setSmallIcon(R.drawable.icon);
        }

        // These null checks guard the content text against a null value reaching the builder.
        builder.setContentTitle(notificationTitle == null ? "" : notificationTitle);
        builder.setContentText(title == null ? "": title);

        // チャンネルのセット
        builder.setChannelId("ObnoDex");

        // バイブレーション・LED・サウンドの通知．
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);

        // 通知の Intent の指定
        Intent intent;
        // The link is tested against the in-app domains through Consts; an empty link falls to the
        // VIEW branch.
        if ( Consts.isWebViewUrlDomain(getApplicationContext(), raceInfo.linkUrl) ) {
            // WebView対象ドメインのURLの場合はWebView Activityを開くようにする
            String loadUrl = UrlUtils.appendParamForPush( raceInfo.linkUrl, 1 );
            intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.putExtra(MainActivity.INTENT_KEY_URL, loadUrl);
            // CLEAR_TOP finishes any activities above an existing MainActivity in the task, so the
            // link opens there rather than over a deeper screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            // An empty linkUrl gives a view intent that opens nothing, as the dialog and the
            // history just close for it.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(raceInfo.linkUrl));
        }

        // The parents declared for MainActivity sit under the target intent, so pressing back from
        // it leads up through them.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        //MainActivityを親として、Intentを積んだバックスタックを作る
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);

        //バックスタックからPendingIntentを生成して通知にセットする
        builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

        // タップで通知が消えるようにする
        builder.setAutoCancel(true);

        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The same tag and id as every earlier message make this post replace the last
        // notification.
        nm.notify("ObnoDex", notificationId, builder.build());
    }

    // --------------------------------------------------------------------------------------------
    // 非公開メソッド
    // --------------------------------------------------------------------------------------------

    /**
     * 着順ごとの馬情報をパースして返す
     *@param sourceJson パース対象JSON配列文字列
     *@param order 着順
     *@return 馬情報リスト
     */
    private List<RaceInfo.Horse> parseHorseInfo(String sourceJson, int order) throws Exception
    {
        List<RaceInfo.Horse> result = new ArrayList<RaceInfo.Horse>();

        // A payload that is not a JSON array, or an entry without "name" or "num", throws here,
        // and the caller catches it.
        JSONArray array  = new JSONArray(sourceJson);

        for (int i=0;i<array.length();i++)
        {
            RaceInfo.Horse horse = new RaceInfo.Horse();
            JSONObject obj = array.getJSONObject(i);

            horse.order = order;
            horse.name = obj.getString("name");
            // The horse number is kept as a string, exactly as it appears in the payload.
            horse.number = obj.getString("num");

            result.add(horse);
        }

        return result;
    }

	/**
	 * Returns 0 for null or non-numeric text, because Integer.parseInt throws
	 * NumberFormatException in both cases.
	 */
	private int stringToInt(String str) {
		
		int i = 0;
		try {
			i = Integer.parseInt(str);
			
		} catch (NumberFormatException e) {
			
		}
		
		return i;
	}
	
	private boolean stringToBoolean(String str) {
		
		// Boolean.parseBoolean returns false for null and for any text other than "true" in any
		// case.
		return Boolean.parseBoolean(str);
	}

}
