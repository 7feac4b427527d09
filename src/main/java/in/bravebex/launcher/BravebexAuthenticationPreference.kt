/*
 * Keeps a single nullable permanent key in its own private SharedPreferences file, separate from
 * the access-token store.
 */
package `in`.bravebex.launcher

import android.content.Context
import android.content.SharedPreferences

object BravebexAuthenticationPreference {

    val TAG = BravebexAuthenticationPreference::class.java.name

    val PERMANENT_KEY_TAG = "permanentKey"

    /**
     * Passing null removes the key; apply updates memory at once and writes to disk
     * asynchronously.
     */
    fun setPermanentKey(context: Context, permanentKey: String?) {
        getPreferences(context).edit().putString(PERMANENT_KEY_TAG, permanentKey).apply()
    }

    fun getPermanentKey(context: Context): String? {
        return getPreferences(context).getString(PERMANENT_KEY_TAG, null)
    }

    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
    }
}
