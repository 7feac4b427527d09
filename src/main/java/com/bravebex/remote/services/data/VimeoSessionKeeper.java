package com.bravebex.remote.services.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Keeps the Vimeo client-credentials access token between runs, in the app's private
 * SharedPreferences. A null context stores nothing and finds nothing.
 */
public class VimeoSessionKeeper {
    private static final String PREFERENCES_NAME = "VimeoSession";
    private static final String ACCESS_TOKEN_KEY = "accessToken";

    /**
     * Stores the token; a null or empty token removes the stored one.
     */
    public static void saveAccessToken(Context context, String token) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        if (TextUtils.isEmpty(token)) {
            editor.remove(ACCESS_TOKEN_KEY);
        } else {
            editor.putString(ACCESS_TOKEN_KEY, token);
        }
        editor.apply();
    }

    /**
     * The stored token, or null when none has been saved.
     */
    public static String getAccessTokenFromStorage(Context context) {
        if (context == null) {
            return null;
        }
        String token = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(ACCESS_TOKEN_KEY, null);
        return TextUtils.isEmpty(token) ? null : token;
    }
}
