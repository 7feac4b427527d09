package `in`.bravebex.launcher

import android.content.Context
import android.content.SharedPreferences

object BravebexAuthenticationPreference {

    val TAG = BravebexAuthenticationPreference::class.java.name

    /**
     * Key "permanentKey" lives in a file named after this object, so it never collides with
     * AccessTokenPreference's ACCESS_TOKEN_TAG.
     */
    val ACCESS_TOKEN_TAG = "permanentKey"

    fun setPermanentKey(context: Context, token: String?) {
        // Passing null removes the stored key.
        getPreferences(context).edit().putString(ACCESS_TOKEN_TAG, token).apply()
    }

    fun getPermanentKey(context: Context): String? {
        return getPreferences(context).getString(ACCESS_TOKEN_TAG, null)
    }

    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
    }
}
