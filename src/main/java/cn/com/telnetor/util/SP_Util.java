/*
 * Wraps the app's default SharedPreferences in static getters and setters for four keys, and keeps
 * the instance in a static field after first use. Getters return "" or 0 when a key is unset.
 * Setters go through setData, which chooses the typed put from the value's runtime class and
 * commits.
 */
package cn.com.telnetor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SP_Util {
    /**
     * Filled from the first context passed in; contexts passed later do not change it.
     */
    private static SharedPreferences sp = null;

    private static SharedPreferences getSp(Context context) {
        if (sp == null)
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp;
    }

    /**
     * These names are the stored keys; renaming one hides any value saved under the old name.
     */
    private final static String login_user = "login_user", collectionColor = "collectionColor",
            skipVersion = "skipVersion", ysTitle = "ysTitle";

    public static String getLoginUser(Context context) {
        return getSp(context).getString(login_user, "");
    }

    public static void setLoginUser(String data, Context context) {
        setData(data, context, login_user);
    }

    public static String getCollectionColor(Context context) {
        return getSp(context).getString(collectionColor, "");
    }

    public static void setCollectionColor(String data, Context context) {
        setData(data, context, collectionColor);
    }

    public static int getSkipVersion(Context context) {
        return getSp(context).getInt(skipVersion, 0);
    }

    public static void setSkipVersion(int data, Context context) {
        setData(data, context, skipVersion);
    }

    public static int getYSTitle(Context context) {
        return getSp(context).getInt(ysTitle, 0);
    }

    public static void setYSTitle(int data, Context context) {
        setData(data, context, ysTitle);
    }

    /**
     * 通用设置数据 *
     */
    public static void setData(Object o, Context context, String key) {
        SharedPreferences.Editor edit = getSp(context).edit();

        // A null value, or one of any other type, matches no branch, so commit runs with nothing
        // written.
        if (o instanceof String)
            edit.putString(key, (String) o);
        else if (o instanceof Integer)
            edit.putInt(key, (Integer) o);
        else if (o instanceof Boolean)
            edit.putBoolean(key, (Boolean) o);
        else if (o instanceof Float)
            edit.putFloat(key, (Float) o);
        else if (o instanceof Long)
            edit.putLong(key, (Long) o);

        // commit writes on the calling thread before it returns, unlike apply.
        edit.commit();
    }

}
