/*
 * Answers whether a user is logged in by reading the saved token on each call; every getInstance
 * builds a fresh handler over the same preferences file.
 */
package sybeto.huozhu.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The logged-in user, as the login plugin saves it: SharedPreferences "user", key "token".
 */
public class UserHandler {

    private final SharedPreferences preferences;

    private UserHandler(Context context) {
        preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    public static UserHandler getInstance(Context context) {
        return new UserHandler(context);
    }

    public boolean isLogin() {
        // A missing key falls back to the empty string, so it and an empty token both count as
        // logged out.
        return !TextUtils.isEmpty(preferences.getString("token", ""));
    }
}
