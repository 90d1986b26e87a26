/*
 * Shows a received push notification as its own activity that can appear over the lock screen,
 * turn the screen on and dismiss the keyguard, then vibrates in a fixed pattern. It reads a
 * RaceInfo from the intent extra and shows its type, date and message. Premium members outside
 * SmartPass who enabled the notification_detail preference also see either per-horse results or a
 * detail text. The buttons open the history screen, follow the notification's link, or just close,
 * and each of them finishes this activity.
 */
package jp.obnodex.digimerce.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.obnodex.digimerce.R;
import jp.obnodex.digimerce.base.Consts;
import jp.obnodex.digimerce.data.RaceInfo;
import jp.obnodex.digimerce.data.RaceInfo.Horse;
import jp.obnodex.digimerce.data.UserProfile;
import jp.obnodex.digimerce.data.UserProfile.MemberType;
import jp.obnodex.digimerce.util.UrlUtils;

/**
 *
 * プッシュ通知ダイアログ
 *
 */
public class PushNotificationDialogActivity extends Activity {

    /** レース情報オブジェクト */
    public static final String INTENT_KEY_RACE_INFO = "INTENT_KEY_RACE_INFO";

    /** {@inheritDoc} */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_notification_popup);

        final Window window = getWindow();
        // ロック画面上にも表示する
        window.setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // 画面を明るくする。
        window.setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // キーガードを解除する
        window.setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // Callers must put the RaceInfo under INTENT_KEY_RACE_INFO; the rest of onCreate reads its
        // fields directly.
        final RaceInfo info = (RaceInfo) getIntent().getSerializableExtra(INTENT_KEY_RACE_INFO);

        final TextView dataTypeView = findViewById(R.id.dataType);
        dataTypeView.setText(info.dataType);

        // 通知メッセージ
        final TextView messageView = findViewById(R.id.message);
        // The formatted date and the message are joined by two spaces.
        final String message = Consts.formatDateString(info.date) + "  " + info.message;
        messageView.setText(message);

        final UserProfile profile = UserProfile.getInstance();

        final boolean isSmartPass = profile.isSmartPass(this);

        // 詳細ボタンを出力する
        // スマートパスの場合、出力しない
        if (!isSmartPass && (profile.getMemberType(this) == MemberType.PREMIUM)) {

            // The detail preference defaults to false, so details stay hidden until the user turns
            // it on.
            final boolean onExpandDetail =
                    PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("notification_detail", false);

            if (onExpandDetail) {
                // 着順情報がある場合
                if (info.hasDetail) {
                    // Horse results take precedence, and the detail text shows only when there are
                    // none. Each horse becomes one inflated row holding its order, number and
                    // name.
                    final LinearLayout layout = findViewById(R.id.layoutRace);
                    layout.setVisibility(View.VISIBLE);

                    final LayoutInflater inflater = getLayoutInflater();
                    for (final Horse horse : info.horses) {
                        final LinearLayout child = (LinearLayout) inflater.inflate(R.layout.race_result, null);
                        ((TextView) child.findViewById(R.id.order)).setText(getString(R.string.order, horse.order));
                        ((TextView) child.findViewById(R.id.horseNo)).setText(horse.number);
                        ((TextView) child.findViewById(R.id.horseName)).setText(horse.name);

                        layout.addView(child);
                    }
                }
                // テキストがある場合
                else if (info.hasDetailText) {
                    final TextView textDetail = findViewById(R.id.textDetail);
                    textDetail.setVisibility(View.VISIBLE);
                    textDetail.setText(info.detailText);
                }
            }
        }

        // 履歴ボタン押下
        final Button history = findViewById(R.id.buttonHistory);
        history.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The RaceInfo is passed on under the history screen's key, and CLEAR_TOP removes
                // any activities above an existing history screen in the task.
                final Intent intent = new Intent(getApplicationContext(), NotificationHistoryActivity.class);
                intent.putExtra(NotificationHistoryActivity.INTENT_KEY_RACE_INFO, info);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        // OKボタンでリンク遷移後、ダイアログ終了
        final Button button = findViewById(R.id.buttonConfirm);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty link just closes the dialog. Links on allowed domains go to
                // MainActivity with push parameter 0 appended and CLEAR_TOP set, which removes
                // activities above an existing main screen; other links open through ACTION_VIEW.
                if (info.linkUrl.isEmpty()) {
                    PushNotificationDialogActivity.this.finish();
                    return;
                }

                Intent intent;
                if (Consts.isWebViewUrlDomain(getApplicationContext(), info.linkUrl)) {
                    final String url = UrlUtils.appendParamForPush(info.linkUrl, 0);
                    intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.putExtra(MainActivity.INTENT_KEY_URL, url);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.linkUrl));
                }

                startActivity(intent);
                finish();
            }
        });

        // クローズボタン押下
        final ImageButton buttonClose = findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PushNotificationDialogActivity.this.finish();
            }
        });

        // バイブ機能
        final Vibrator vibrator =
                (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // 0.2秒バイブレーション
        // 0.1秒待つ
        // 0.2秒バイブレーション
        // 0.1秒待つ
        // 0.2秒バイブレーション
        vibrator.vibrate(new long[] {0, 200, 100, 200, 100, 200}, -1);
    }
}
