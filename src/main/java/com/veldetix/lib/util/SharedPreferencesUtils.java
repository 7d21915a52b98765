/*
 * Reads and saves booleans in the private "config" preferences, which are separate from the
 * "setting" file GameUpdate uses. apply writes to disk asynchronously, but the next getBoolean
 * already sees the new value.
 */
package com.veldetix.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return preferences(context).getBoolean(key, defValue);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }
}
