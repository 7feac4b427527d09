/*
 * Persists one nullable access token in a private SharedPreferences file, reached through static
 * accessors that need only a Context.
 */
package `in`.bravebex.launcher

import android.content.Context
import android.content.SharedPreferences

open class AccessTokenPreference {

    companion object {
        /**
         * The file name is the class's fully qualified name, so renaming or moving the class
         * points to a new, empty file.
         */
        val TAG = AccessTokenPreference::class.java.name

        val ACCESS_TOKEN_TAG = "accessToken"

        fun setBraveBexAccessToken(context: Context, token: String?) {
            getPreferences(context).edit().putString(ACCESS_TOKEN_TAG, token).apply()
        }

        fun getBraveBexAccessToken(context: Context): String? {
            return getPreferences(context).getString(ACCESS_TOKEN_TAG, null)
        }

        private fun getPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
        }
    }
}
