package com.veldetix.stubs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the channel's sign-in service: signs in a local guest whose open id
 * is made once and kept in the phone's preferences.
 */
public class SignIn {

    public interface Callback {
        void onLogin(String nickname, String openId);
    }

    public static void login(Context context, Callback callback) {
        SharedPreferences preferences = context.getSharedPreferences("signin", Context.MODE_PRIVATE);
        String openId = preferences.getString("openid", null);
        if (openId == null) {
            openId = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("openid", openId).apply();
        }
        callback.onLogin("guest" + openId.substring(0, 6), openId);
    }
}
