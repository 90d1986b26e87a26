/*
 * Drives a persisted, step-by-step push registration and keeps the FCM token in the default shared
 * preferences under REGID. doNext reads the current Status from preferences and runs one step.
 * Each step writes the next Status and calls doNext again, so the chain goes INIT,
 * REGISTRATION_ID_REGISTERD, REGISTRATION_ID_SENT, optionally SETTINS_ID_SENT, then ALL_DONE.
 * Network steps are posted to a main-looper Handler and continue from the HttpTask completion
 * listener; a non-success result shows an error dialog that finishes the Activity and leaves
 * Status at the failed step, so a later doNext repeats it. setContext must receive an Activity
 * before any step that shows a dialog, and onTokenRefresh stores new tokens and resumes a flow
 * waiting at INIT.
 */
package jp.obnodex.digimerce.fcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import jp.obnodex.digimerce.R;
import jp.obnodex.digimerce.base.ApplicationController;
import jp.obnodex.digimerce.base.Consts;
import jp.obnodex.digimerce.data.UserProfile;
import jp.obnodex.digimerce.task.HttpTask;
import jp.obnodex.digimerce.util.LogUtils;
import jp.obnodex.digimerce.util.NetworkUtils;

/**
 * Acts both as the token-refresh service and as the process-wide singleton mInstance; these can be
 * different objects, each with its own mHandler, mContext and mProgressDialog, which is why
 * onTokenRefresh reaches the waiting flow through getInstance() rather than this.
 */
public class FcmManager extends FirebaseInstanceIdService {

    /**
     * ステータス管理用キー
     */
    public static final String INTENT_FCM_STATUS = "INTENT_FCM_STATUS";

    /**
     * 全体プッシュ設定キー
     */
    public static final String PREFS_KEY_PUSH_ALL_ENABLED = "PREFS_KEY_PUSH_ALL_ENABLED";

    /**
     * 全体プッシュの設定クリア用
     */
    public void pushSettingAllClear() {
        // Turns every notification toggle off and jumps straight to ALL_DONE, so doNext only
        // dismisses the spinner; if no dialog is held, doNext first posts one and then posts its
        // dismissal.
        LogUtils.d("FcmManager#pushSettingAllClear");
        Context context = ApplicationController.getInstance().getApplicationContext();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("notification", false);
        editor.putBoolean("post_position", false);
        editor.putBoolean("win5", false);
        editor.putBoolean("favorite", false);
        editor.putBoolean("pog", false);
        editor.putBoolean("info", false);
        // commit writes synchronously, unlike the apply calls elsewhere, so the toggles are stored
        // before the status changes; its boolean result is ignored.
        editor.commit();
        // Uses mContext, so setContext must already have run; the default preferences it opens are
        // the same file the application context opens.
        Status.setStatus(mContext, Status.ALL_DONE);
        doNext();
    }

    /**
     * シングルトンインスタンス
     */
    private static FcmManager mInstance = new FcmManager();

    /**
     * Handler
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Context
     */
    private Context mContext;

    /**
     * Non-null only between the posted show runnable and the posted hide runnable; doNext and
     * onTokenRefresh treat a non-null value as a flow still in progress.
     */
    private ProgressDialog mProgressDialog;

    /**
     * リスナ
     */
    @Override
    public void onTokenRefresh() {
        // Called with a new token: it overwrites REGID, sends the token to the server when a user
        // id exists, and posts a check that resumes a flow stalled at INIT.
        super.onTokenRefresh();
        LogUtils.d("# FcmManager.onTokenRefresh() # START");
        final String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        LogUtils.d("# FcmManager.onTokenRefresh() # ##############################################################################");
        LogUtils.d("# FcmManager.onTokenRefresh() # refreshedToken=" + refreshedToken);
        LogUtils.d("# FcmManager.onTokenRefresh() # ##############################################################################");
        // リロード時にRegstrationIDを新調
        Context context = ApplicationController.getInstance().getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The old value is only logged below; nothing compares it with the new token before it is
        // replaced.
        String defaultRegId = pref.getString("REGID", "");

        // 新規に取得したレジストレーションIDを退避
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("REGID", refreshedToken);
        editor.apply();

        LogUtils.d("# FcmManager.onTokenRefresh() # ##############################################################################");
        LogUtils.d("# FcmManager.onTokenRefresh() # refreshedToken is [" + refreshedToken + "]");
        LogUtils.d("# FcmManager.onTokenRefresh() # defaultRegId   is [" + defaultRegId + "]");
        LogUtils.d("# FcmManager.onTokenRefresh() # ##############################################################################");
        String userId = UserProfile.getInstance().getUserId(context);
        // The registration URL needs a user id, so without one the token is only stored. This send
        // only logs its result and never changes Status, so it runs apart from the step-by-step
        // flow.
        if (userId.length() > 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    String registrationApiUrl = createRegistrationApiUrl(refreshedToken);
                    LogUtils.d("# FcmManager.onTokenRefresh() #  registrationApiUrl=[" + registrationApiUrl + "]");
                    Context context = ApplicationController.getInstance().getApplicationContext();
                    HttpTask task = new HttpTask(context, registrationApiUrl);
                    task.setOnCompletedListener(new HttpTask.OnCompletedListener() {
                        @Override
                        public void onCompleted(String result) {
                            // 送信結果をログ出力のみ行う
                            if (Consts.API_SUCCESS.equals(result)) {
                                LogUtils.d("# FcmManager.onTokenRefresh() # REGISTRATION_ID SEND SUCCESS");
                            } else {
                                LogUtils.d("# FcmManager.onTokenRefresh() # REGISTRATION_ID SEND ERROR");
                            }
                        }
                    });
                    task.execute(new Integer[0]);
                }
            });
        }

        // A flow that was started before the token came waits at INIT with its spinner shown; it
        // goes on now that the token is stored, while its Activity is still open.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Context context = ApplicationController.getInstance().getApplicationContext();
                FcmManager manager = getInstance();
                // Short-circuit order matters: the Activity cast is reached only when the
                // singleton holds a dialog, which means its mContext was set. Example:
                // requestRegistrationId saw an empty REGID, Status stayed INIT, the spinner is up,
                // so doNext runs INIT again and now finds the token.
                if (manager.mProgressDialog != null && !((Activity) manager.mContext).isFinishing()
                        && Status.getStatus(context) == Status.INIT) {
                    manager.doNext();
                }
            }
        });
    }

    /**
     * Returns the eagerly created singleton; callers run the flow on it after setContext.
     */
    public static FcmManager getInstance() {
        return mInstance;
    }

    public void setContext(Context context) {
        // Held as the dialog owner and cast to Activity in finishActivity and onTokenRefresh, so
        // an Activity is expected; a new call points later dialogs at the new Activity.
        mContext = context;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Only reads REGID to log it; no state changes here.
        String defaultRegId = pref.getString("REGID", "");
        LogUtils.d("# FcmManager.onTokenRefresh() # ##############################################################################");
        LogUtils.d("# FcmManager.onTokenRefresh() # defaultRegId   is [" + defaultRegId + "]");
        LogUtils.d("# FcmManager.onTokenRefresh() # ##############################################################################");
    }

    /**
     * レジストレーションIDの有無を確認し、次の処理へ進む
     */
    public void requestRegistrationId() {
        LogUtils.d("# FcmManager.requestRegistrationId() #");
        Context applicationContext = ApplicationController.getInstance().getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        LogUtils.d("# FcmManager.requestRegistrationId() # pref=[" + pref + "]");
        // Read before the pause below, so a token stored during that 500 ms is not seen by this
        // call.
        String regId = pref.getString("REGID", "");
        LogUtils.d("# FcmManager.requestRegistrationId() # CCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCC");
        LogUtils.d("# FcmManager.requestRegistrationId() # C requestRegistrationId() regId=" + regId);
        LogUtils.d("# FcmManager.requestRegistrationId() # CCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCC");
        try {
            LogUtils.d("# FcmManager.requestRegistrationId() #  Sleep Continue");
            // Blocks whichever thread called for 500 ms.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Empty REGID while online leaves Status at INIT behind the spinner for onTokenRefresh to
        // resume; offline goes to the error dialog that finishes the Activity.
        if (TextUtils.isEmpty(regId)) {
            if (NetworkUtils.isConnected(applicationContext)) {
                showProgressDialog();
            } else {
                finishActivity();
            }
        } else {
            // apply updates the in-memory preferences at once, so the read on the next line sees
            // REGISTRATION_ID_REGISTERD and doNext moves on to sending.
            Status.setStatus(applicationContext, Status.REGISTRATION_ID_REGISTERD);
            if (Status.getStatus(applicationContext) != Status.ALL_DONE) {
                doNext();
            }
        }
    }

    public void doNext() {
        // Ensures a spinner for every step; a second post before the first runs is absorbed by the
        // isShowing check in showProgressDialog.
        if (mProgressDialog == null) {
            showProgressDialog();
        }
        Context context = ApplicationController.getInstance().getApplicationContext();
        // Re-read from preferences on every call, so a flow started again after a process restart
        // resumes at the last stored step.
        Status status = Status.getStatus(context);
        LogUtils.d("FcmManager#doNext " + status.name());
        // INIT goes to requestRegistrationId. If REGID is empty there, the status stays INIT and
        // only the progress dialog is shown, until onTokenRefresh stores the token and calls
        // doNext again.
        switch (status) {
            case INIT:
                requestRegistrationId();
                break;
            case REGISTRATION_ID_REGISTERD:
                sendRegistrationId();
                break;
            case REGISTRATION_ID_SENT:
                // プッシュ設定がOFFの場合は、設定を送信せずに完了とする
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                boolean isPushAllEnabled = pref.getBoolean(PREFS_KEY_PUSH_ALL_ENABLED, false);
                // Example: at REGISTRATION_ID_SENT with the key never set, false is read, ALL_DONE
                // is stored and the recursive doNext lands in the ALL_DONE case, which only hides
                // the spinner.
                if (isPushAllEnabled) {
                    sendSettings();
                } else {
                    Status.setStatus(context, Status.ALL_DONE);
                    doNext();
                }
                break;
            case SETTINS_ID_SENT:
                // Reached only after the settings upload succeeded; it mirrors the upload by
                // switching the local toggles on.
                updateApplicationSettings();
                break;
            case ALL_DONE:
                hideProgressDialog();
                break;
        }
    }

    public void sendRegistrationId() {
        Context applicationContext = ApplicationController.getInstance().getApplicationContext();
        // プッシュ通知に必要な情報を取得
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        // An empty REGID is sent as an empty registrationId parameter.
        String regId = pref.getString("REGID", "");
        sendRegistrationId(regId);
    }

    public void sendRegistrationId(String regId) {
        final String registrationApiUrl = createRegistrationApiUrl(regId);
        LogUtils.d("FcmManager#sendRegistrationId " + registrationApiUrl);
        // Set before the request so that a failure leaves Status here and the next doNext resends;
        // on success the listener advances to REGISTRATION_ID_SENT.
        Status.setStatus(ApplicationController.getInstance().getApplicationContext(), Status.REGISTRATION_ID_REGISTERD);
        // The request is started from the main looper whatever thread called this method.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Context context = ApplicationController.getInstance().getApplicationContext();
                HttpTask task = new HttpTask(context, registrationApiUrl);
                task.setOnCompletedListener(new HttpTask.OnCompletedListener() {
                    @Override
                    public void onCompleted(String result) {
                        // API成功時以外はエラーダイアログ
                        if (Consts.API_SUCCESS.equals(result)) {
                            Status.setStatus(ApplicationController.getInstance().getApplicationContext(), Status.REGISTRATION_ID_SENT);
                            doNext();
                        } else {
                            // Status is not changed, so this step is repeated when doNext next
                            // runs.
                            finishActivity();
                        }
                    }
                });
                task.execute(new Integer[0]);
            }
        });
    }

    private void sendSettings() {
        // Uploads the current toggles; success moves to SETTINS_ID_SENT and applies them locally,
        // failure shows the finishing error dialog with Status left at REGISTRATION_ID_SENT.
        LogUtils.d("FcmManager#sendSettings");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Context context = ApplicationController.getInstance().getApplicationContext();
                HttpTask task = new HttpTask(context, createSettingsApiUrl());
                task.setOnCompletedListener(new HttpTask.OnCompletedListener() {
                    @Override
                    public void onCompleted(String result) {
                        // API成功時以外はエラーダイアログ
                        if (Consts.API_SUCCESS.equals(result)) {
                            Status.setStatus(ApplicationController.getInstance().getApplicationContext(), Status.SETTINS_ID_SENT);
                            doNext();
                        } else {
                            finishActivity();
                        }
                    }
                });
                task.execute(new Integer[0]);
            }
        });
    }

    /**
     * レジストレーションID登録APIのURLを作成する
     */
    private String createRegistrationApiUrl(String regId) {
        // Builds a GET URL from the user id, the given token and the current preferences; place
        // and betting_ticket fall back to "0" when unset.
        UserProfile userProfile = UserProfile.getInstance();
        Context applicationContext = ApplicationController.getInstance().getApplicationContext();
        // プッシュ通知に必要な情報を取得
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(applicationContext);

        String eastWestDiv = pref.getString("place", "0");
        String tob = pref.getString("betting_ticket", "0");

        boolean post_position = pref.getBoolean("post_position", false);
        // Each toggle is encoded as 1 for on and 2 for off; four of them fill two consecutive type
        // parameters and info fills type9 alone. Example: post_position on and the rest off gives
        // type1=1, type2=1, and type3 through type9 all 2.
        int post_position_int = post_position ? 1 : 2;

        boolean win5 = pref.getBoolean("win5", false);
        int win5_int = win5 ? 1 : 2;

        boolean favorite = pref.getBoolean("favorite", false);
        int favorite_int = favorite ? 1 : 2;

        boolean pog = pref.getBoolean("pog", false);
        int pog_int = pog ? 1 : 2;

        boolean info = pref.getBoolean("info", false);
        int info_int = info ? 1 : 2;

        return Consts.WebApi.API_REGISTER_ID.url
                + "?userId=" + userProfile.getUserId(applicationContext)
                + "&registrationId=" + regId
                + "&eastWestDiv=" + eastWestDiv
                + "&tob=" + tob
                + "&type1=" + post_position_int
                + "&type2=" + post_position_int
                + "&type3=" + win5_int
                + "&type4=" + win5_int
                + "&type5=" + favorite_int
                + "&type6=" + favorite_int
                + "&type7=" + pog_int
                + "&type8=" + pog_int
                + "&type9=" + info_int;
    }

    /**
     * 設定更新APIのURLを作成する
     */
    private String createSettingsApiUrl() {
        // Uses the same parameters and 1/2 encoding as createRegistrationApiUrl, minus
        // registrationId, against the settings endpoint; a change to the mapping has to be made in
        // both methods to keep them in step.
        UserProfile userProfile = UserProfile.getInstance();
        Context applicationContext = ApplicationController.getInstance().getApplicationContext();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(applicationContext);

        String eastWestDiv = pref.getString("place", "0");
        String tob = pref.getString("betting_ticket", "0");

        boolean post_position = pref.getBoolean("post_position", false);
        int post_position_int = post_position ? 1 : 2;

        boolean win5 = pref.getBoolean("win5", false);
        int win5_int = win5 ? 1 : 2;

        boolean favorite = pref.getBoolean("favorite", false);
        int favorite_int = favorite ? 1 : 2;

        boolean pog = pref.getBoolean("pog", false);
        int pog_int = pog ? 1 : 2;

        boolean info = pref.getBoolean("info", false);
        int info_int = info ? 1 : 2;

        return Consts.WebApi.API_UPDATE_SETTINGS.url
                + "?userId=" + userProfile.getUserId(applicationContext)
                + "&eastWestDiv=" + eastWestDiv
                + "&tob=" + tob
                + "&type1=" + post_position_int
                + "&type2=" + post_position_int
                + "&type3=" + win5_int
                + "&type4=" + win5_int
                + "&type5=" + favorite_int
                + "&type6=" + favorite_int
                + "&type7=" + pog_int
                + "&type8=" + pog_int
                + "&type9=" + info_int;
    }

    /**
     * アプリ内の通知設定状況を更新する
     */
    private void updateApplicationSettings() {
        // Marks every toggle on locally, whatever values were uploaded, then stores ALL_DONE so
        // the following doNext dismisses the spinner.
        LogUtils.d("FcmManager#updateApplicationSettings");
        Context applicationContext = ApplicationController.getInstance().getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("notification", true);
        editor.putBoolean("post_position", true);
        editor.putBoolean("win5", true);
        editor.putBoolean("favorite", true);
        editor.putBoolean("pog", true);
        editor.putBoolean("info", true);
        editor.apply();
        Status.setStatus(mContext, Status.ALL_DONE);
        doNext();
    }

    private void showProgressDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Keeps a single visible spinner; a dismissed or never-shown one is replaced.
                // ProgressDialog needs a window-owning context, so mContext must be an Activity.
                if (mProgressDialog != null && mProgressDialog.isShowing()) return;
                mProgressDialog = new ProgressDialog(mContext);
                mProgressDialog.setMessage(mContext.getString(R.string.connecting));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.show();
            }
        });
    }

    private void hideProgressDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing the field lets the next doNext create a fresh dialog and stops
                // onTokenRefresh from treating the flow as waiting.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        });
    }

    private void finishActivity() {
        // The hide runnable is posted before the alert runnable, so on the main looper the spinner
        // goes before the error dialog appears. OK finishes the Activity held in mContext, and
        // Status is left untouched.
        hideProgressDialog();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(R.string.dialog_connect_error_and_finish_app)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((Activity) mContext).finish();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Flow steps in order; each is stored by name, so renaming a constant makes a previously
     * stored name fail in valueOf.
     */
    private enum Status {
        INIT,
        REGISTRATION_ID_REGISTERD,  // RegistrationID を取得した（Prefに保存）
        REGISTRATION_ID_SENT,       // RegistrationID をサーバーへ送信完了
        SETTINS_ID_SENT,            // プッシュ通知のパラメータを送信した
        ALL_DONE;

        public static void setStatus(Context context, Status status) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            // Stored by name with apply, so the in-memory value changes at once and the disk write
            // is queued.
            editor.putString(INTENT_FCM_STATUS, status.name());
            editor.apply();
        }

        public static Status getStatus(Context context) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing key reads as INIT, starting the flow from the beginning; a stored name
            // matching no constant makes valueOf throw IllegalArgumentException.
            String status = pref.getString(INTENT_FCM_STATUS, INIT.name());
            LogUtils.d(status);
            return Status.valueOf(status);
        }
    }
}
