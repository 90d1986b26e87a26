/*
 * Settings screen that lets a user edit notification and display preferences, send them to the
 * server, and keep them only when the server accepts them. onCreateView loads the preference XML,
 * saves every stored value into mPrefsMap, greys out entries the member type may not use, and
 * wires the save and cancel buttons. The preference widgets write each edit to SharedPreferences
 * at once, and onSharedPreferenceChanged then enables saving and refreshes the list summaries.
 * Saving builds a query URL from the current values and sends it through HttpTask, and a "[]"
 * reply marks the edits applied. Cancelling, a failed reply after the screen has closed, or
 * leaving without saving writes the saved values back through rollbackPreferences.
 */
package jp.obnodex.digimerce.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Map;

import jp.obnodex.digimerce.R;
import jp.obnodex.digimerce.base.Consts;
import jp.obnodex.digimerce.data.UserProfile;
import jp.obnodex.digimerce.task.HttpTask;
import jp.obnodex.digimerce.util.LogUtils;

/**
 * 設定のフラグメント
 */
public class SettingFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**「中央/地方」区分 */
    public static final String PREFS_KEY_PLACE = "place";
    /** 券種 */
    public static final String PREFS_KEY_BETTING_TICKET = "betting_ticket";
    /** 通知／馬番・ゲート */
    public static final String PREFS_KEY_POST_POSITION = "post_position";
    /** 通知／WIN5 */
    public static final String PREFS_KEY_WIN5 = "win5";
    /** 通知／お気に入り登録馬 */
    public static final String PREFS_KEY_FAVORITE = "favorite";
    /** 通知／POG */
    public static final String PREFS_KEY_POG = "pog";
    /** 通知／インフォメーション */
    public static final String PREFS_KEY_INFO = "info";
    /** 通知詳細／出馬表など */
    public static final String PREFS_KEY_NOTIFICATION = "notification";
    /** 通知／通知詳細 */
    public static final String PREFS_KEY_NOTIFICATION_DETAIL = "notification_detail";
    /** デフォルト起動ページ */
    public static final String PREFS_KEY_DEFAULT_PAGE = "default_page";
    /** バージョン情報 */
    public static final String PREFS_KEY_VERSION = "version";

    /** 保存ボタン */
    Button buttonApply;
    /** キャンセルボタン */
    Button buttonCancel;

    /**
     * Every stored preference as read in onCreateView, before the user edits anything;
     * rollbackPreferences writes these values back and never changes this map.
     */
    private Map<String, ?> mPrefsMap;

    /** 保存を行ったかどうかのフラグ */
    private boolean mIsApplied = false;

    /** 設定をサーバに送信中かどうかのフラグ */
    private boolean mIsSending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // プリファレンスファイルの読込み
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Every findPreference below depends on this XML having been loaded first, and each cast
        // requires the preference with that key to be of the cast type.
        addPreferencesFromResource(R.xml.settings);

        UserProfile profile = UserProfile.getInstance();
        Activity activity = getActivity();
        UserProfile.MemberType memberType = profile.getMemberType(activity);

        // 変更前の設定内容を退避
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Taken before onResume registers the change listener, so it holds the values from before
        // this visit's edits.
        mPrefsMap = prefs.getAll();
        LogUtils.d(prefs.getAll().toString());

        // 通知／通知詳細
        CheckBoxPreference notiDetailPref = (CheckBoxPreference) findPreference(PREFS_KEY_NOTIFICATION_DETAIL);
        notiDetailPref.setSummary(notiDetailPref.getSummary() + getString(R.string.only_premium_course));
        // Detailed notifications are enabled only for PREMIUM members; every other type sees the
        // entry greyed out, with the premium-only note appended to its summary.
        notiDetailPref.setEnabled(memberType == UserProfile.MemberType.PREMIUM);

        // 通知／お気に入り登録馬
        CheckBoxPreference favoritePref = (CheckBoxPreference) findPreference(PREFS_KEY_FAVORITE);
        favoritePref.setSummary(favoritePref.getSummary() + getString(R.string.only_paying_member));
        // The favorite, POG and default page entries are disabled only for FREE members, so every
        // other member type can use them.
        favoritePref.setEnabled(memberType != UserProfile.MemberType.FREE);

        // 通知／POG
        CheckBoxPreference pogPref = (CheckBoxPreference) findPreference(PREFS_KEY_POG);
        pogPref.setSummary(pogPref.getSummary() + getString(R.string.only_paying_member));
        pogPref.setEnabled(memberType != UserProfile.MemberType.FREE);

        // デフォルト起動ページ
        Preference defaultPagePref = findPreference(PREFS_KEY_DEFAULT_PAGE);
        defaultPagePref.setSummary(defaultPagePref.getSummary() + getString(R.string.only_paying_member));
        defaultPagePref.setEnabled(memberType != UserProfile.MemberType.FREE);

        // 「中央/地方」区分リストの表示更新
        ListPreference eastwestPref = (ListPreference) findPreference(PREFS_KEY_PLACE);
        // A list preference's summary shows the label of its chosen value rather than the stored
        // value; onSharedPreferenceChanged keeps it current after edits.
        eastwestPref.setSummary(eastwestPref.getEntry());

        // 券種リストの表示更新
        ListPreference ticketPref = (ListPreference) findPreference(PREFS_KEY_BETTING_TICKET);
        ticketPref.setSummary(ticketPref.getEntry());

        // バージョン
        Preference versionPref = findPreference(PREFS_KEY_VERSION);
        // The title becomes the XML title, two spaces, then the version name; when the package
        // lookup fails an empty name is appended.
        versionPref.setTitle(versionPref.getTitle() + "  " + getApplicationVersionName());

        // ボタン
        buttonApply = view.findViewById(R.id.buttonApply);
        buttonApply.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                updateSettings();
            }
        });
        // Saving stays disabled until onSharedPreferenceChanged sees a first edit, so an untouched
        // screen cannot send a request.
        buttonApply.setEnabled(false);

        buttonCancel = view.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Writes the saved values back first, then closes the screen.
                rollbackPreferences();
                getActivity().finish();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // コールバックリスナー登録
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
   }

    @Override
    public void onPause() {
        super.onPause();

       // コールバックリスナー解除
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Leaving the screen for any reason finishes the activity, so onDestroy follows and
        // unsaved edits are rolled back instead of staying in storage.
        getActivity().finish();
    }

    @Override
    public void onDestroy() {
        // 保存をせずに終了する場合、更新前の状態に戻す（送信中の場合は送信結果を受けて判断する）
        if(!mIsApplied && !mIsSending) {
            rollbackPreferences();
        }

        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // 保存ボタンを押下可能にする
        buttonApply.setEnabled(true);

        // Keys are compared ignoring case; a null key matches neither branch. Only the two list
        // keys need a summary refresh, since checkbox summaries do not show their value.
        if(PREFS_KEY_PLACE.equalsIgnoreCase(key)) {
            ListPreference eastwestPref = (ListPreference) getPreferenceScreen().findPreference(PREFS_KEY_PLACE);
            eastwestPref.setSummary(eastwestPref.getEntry());
        } else if(PREFS_KEY_BETTING_TICKET.equalsIgnoreCase(key)) {
            ListPreference ticketPref = (ListPreference) getPreferenceScreen().findPreference(PREFS_KEY_BETTING_TICKET);
            ticketPref.setSummary(ticketPref.getEntry());
        }
    }

    /**
     * サーバに設定内容を変更する通信を行い、正常終了した場合は設定内容を確定する
     */
    private void updateSettings(){

        // 設定内容をファイルに保存する
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.edit().apply();

        // The URL is built from the widgets' values at click time, which the widgets have already
        // written to storage.
        HttpTask task = new HttpTask(getActivity(), createWebApiUrl());
        task.setProgressDialogEnabled(true);

        task.setOnCompletedListener(new HttpTask.OnCompletedListener() {

            @Override
            public void onCompleted(String result) {
                // Cleared before the result is handled, so after a failure shown in the dialog a
                // later onDestroy rolls back again, unless success has set mIsApplied.
                mIsSending = false;
                // The server reports success only by returning exactly "[]"; any other body,
                // including an empty one, is treated as a failure. When the screen was left while
                // sending, the activity is gone: the new values stay on success, and on failure
                // the values from before are restored.
                if(Consts.API_SUCCESS.equals(result)) {
                    // 設定反映フラグを更新
                    mIsApplied = true;
                    // 画面を終了させる
                    if(getActivity() != null) {
                        getActivity().finish();
                    }
                } else if(getActivity() == null) {
                    rollbackPreferences();
                } else {
                    // エラー内容を通知
                    showConnectErrorDialog();
                }
            }
        });

        // Set before execute so that if the screen is destroyed while the request runs, onDestroy
        // skips its rollback and leaves the decision to onCompleted.
        mIsSending = true;
        task.execute(new Integer[0]);
    }

    private void showConnectErrorDialog() {
        // Shown only while the activity exists; OK just closes the dialog and leaves the edits in
        // place, so the user can save again or cancel.
        new AlertDialog.Builder(getActivity())
            .setMessage(R.string.dialog_connect_error)
            .setPositiveButton(android.R.string.ok, null)
            .create()
            .show();
    }

    private void rollbackPreferences() {
        // 変更前の設定内容に戻す
        // The screen's own preferences, which remain after the activity is gone
        SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        // Only keys present in the saved map are rewritten. Keys first stored during this visit
        // keep their new values, and saved values of other types, such as string sets, are not
        // written back.
        for(Map.Entry<String, ?> entry : mPrefsMap.entrySet()) {
            final String prefsKey = entry.getKey();
            final Object prefsValue = entry.getValue();

            if(prefsValue instanceof Integer) {
                editor.putInt(prefsKey, (Integer)prefsValue);
            } else if(prefsValue instanceof Float) {
                editor.putFloat(prefsKey, (Float)prefsValue);
            } else if(prefsValue instanceof Long) {
                editor.putLong(prefsKey, (Long)prefsValue);
            } else if(prefsValue instanceof Boolean) {
                editor.putBoolean(prefsKey, (Boolean)prefsValue);
            } else if(prefsValue instanceof String) {
                editor.putString(prefsKey, (String)prefsValue);
            }
        }
        // apply updates the in-memory values at once and writes to disk in the background.
        editor.apply();
    }

    private String getApplicationVersionName() {
        String versionName = "";
        PackageManager packageManager = getActivity().getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure versionName stays "", so the version title just ends with two spaces.
            e.printStackTrace();
        }
        return versionName;
    }

    private String createWebApiUrl() {
        UserProfile profile = UserProfile.getInstance();

        CheckBoxPreference postPref = (CheckBoxPreference) findPreference(PREFS_KEY_POST_POSITION);
        CheckBoxPreference win5Pref = (CheckBoxPreference) findPreference(PREFS_KEY_WIN5);
        CheckBoxPreference favoritePref = (CheckBoxPreference) findPreference(PREFS_KEY_FAVORITE);
        CheckBoxPreference pogPref = (CheckBoxPreference) findPreference(PREFS_KEY_POG);
        CheckBoxPreference infoPref = (CheckBoxPreference) findPreference(PREFS_KEY_INFO);
        ListPreference eastwestPref = (ListPreference) findPreference(PREFS_KEY_PLACE);
        ListPreference bettingTicketPref = (ListPreference) findPreference(PREFS_KEY_BETTING_TICKET);

        // WebAPIのURLを作成する
        StringBuilder stringBuilder = new StringBuilder();
        // Each value is appended as it is, with no URL encoding.
        stringBuilder.append(Consts.WebApi.API_UPDATE_SETTINGS.url);
        stringBuilder.append("?userId=").append(profile.getUserId(getActivity()));
        stringBuilder.append("&eastWestDiv=").append(eastwestPref.getValue());
        stringBuilder.append("&tob=").append(bettingTicketPref.getValue());
        // Each of the four paired checkboxes fills two consecutive typeN parameters and info alone
        // fills type9. For example, with only position checked the tail reads
        // type1=1&type2=1&type3=2 and continues through type9=2.
        stringBuilder.append("&type1=").append(booleanToInt(postPref.isChecked()));
        stringBuilder.append("&type2=").append(booleanToInt(postPref.isChecked()));
        stringBuilder.append("&type3=").append(booleanToInt(win5Pref.isChecked()));
        stringBuilder.append("&type4=").append(booleanToInt(win5Pref.isChecked()));
        stringBuilder.append("&type5=").append(booleanToInt(favoritePref.isChecked()));
        stringBuilder.append("&type6=").append(booleanToInt(favoritePref.isChecked()));
        stringBuilder.append("&type7=").append(booleanToInt(pogPref.isChecked()));
        stringBuilder.append("&type8=").append(booleanToInt(pogPref.isChecked()));
        stringBuilder.append("&type9=").append(booleanToInt(infoPref.isChecked()));
        return stringBuilder.toString();
    }

    private int booleanToInt(boolean value) {
        // Checked maps to 1 and unchecked to 2, not 0.
        return value ? 1 : 2;
    }
}
