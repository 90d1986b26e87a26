/*
 * A process-wide singleton that answers questions about the installed app and its member. It
 * decides once, from the package name, whether this is the normal or the other variant, and caches
 * that answer. It also reads and writes the member type code and the user id in the default
 * SharedPreferences. The variant answer then picks the app name resource, which the messaging
 * service also uses as its notification id.
 */
package jp.obnodex.digimerce.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.obnodex.digimerce.R;

public final class UserProfile {

    // --------------------------------------------------------------------------------------------
    // 定数
    // --------------------------------------------------------------------------------------------

    private static final String PREFS_KEY_MEMBER_TYPE = "member_type";
    private static final String PREFS_KEY_USER_ID = "user_id";

    private enum AppType {
        UNDEFINED,
        NORMAL,
        SMART_PASS,
    }

    public enum MemberType {
        FREE,
        ECONOMY,
        PREMIUM,
    }

    // --------------------------------------------------------------------------------------------
    // フィールド
    // --------------------------------------------------------------------------------------------

    private static final UserProfile mInstance = new UserProfile();

    /**
     * This stays UNDEFINED until the first call to isSmartPass and is then fixed for the life of
     * the process.
     */
    private AppType mAppType = AppType.UNDEFINED;

    // --------------------------------------------------------------------------------------------
    // コンストラクタ
    // --------------------------------------------------------------------------------------------

    private UserProfile() {
    }

    public static UserProfile getInstance() {
        return mInstance;
    }

    // --------------------------------------------------------------------------------------------
    // パブリックメソッド
    // --------------------------------------------------------------------------------------------

    public boolean isSmartPass(Context context) {
        if (mAppType == AppType.UNDEFINED) {
            // Any package name other than this exact one, ignoring case, counts as SMART_PASS.
            if ("jp.obnodex.digimerce".equalsIgnoreCase(context.getPackageName())) {
                mAppType = AppType.NORMAL;
            } else {
                mAppType = AppType.SMART_PASS;
            }
        }

        return mAppType == AppType.SMART_PASS;
    }

    public MemberType getMemberType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The empty default means that a member type never saved falls through to FREE.
        String typeString = prefs.getString(PREFS_KEY_MEMBER_TYPE, "");

        MemberType type = MemberType.FREE;
        // Codes map as follows: "0" gives FREE, "1" or "5" gives ECONOMY, and "2" or "3" gives
        // PREMIUM. Any other value, such as "4" or "", keeps the FREE default.
        if ("0".equals(typeString)) {
            type = MemberType.FREE;
        } else if ("1".equals(typeString) || "5".equals(typeString)) {
            type = MemberType.ECONOMY;
        } else if ("2".equals(typeString) || "3".equals(typeString)) {
            type = MemberType.PREMIUM;
        }

        return type;
    }

    public void setMemberType(Context context, String memberType) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        // The raw code string is stored as given; getMemberType maps it to a type only on read.
        ed.putString(PREFS_KEY_MEMBER_TYPE, memberType);
        // commit writes synchronously, and its boolean result is ignored.
        ed.commit();
    }

    public String getUserId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // This returns "" when no id has been saved.
        String userId = prefs.getString(PREFS_KEY_USER_ID, "");

        return userId;
    }

    public void setUserId(Context context, String userId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(PREFS_KEY_USER_ID, userId);
        ed.commit();
    }

    public int getApplicationNameId(Context context) {
        // The name resource depends on the cached variant, and the resource id doubles as the
        // notification id, so each variant always posts under one fixed id.
        return isSmartPass(context) ? R.string.app_name_au : R.string.app_name;
    }

    public int getApplicationIconImageId(Context context) {
        return isSmartPass(context) ? R.drawable.icon : R.drawable.icon;
    }
}
