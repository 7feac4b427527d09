/*
 * Adds Context extensions that read and write typed values in one private SharedPreferences file
 * named from the app's package name, read manifest meta-data strings, and read asset files. Every
 * property getter and setter catches exceptions and prints them, so a failed read returns the
 * caller's default and a failed write is silently lost. Getters and setters share the file only by
 * building the same name, so a value written with one type should be read back with the same type.
 */
package `in`.bravebex.launcher

import android.content.Context
import android.content.pm.PackageManager

import com.bravebex.common.utils.HLog
import com.bravebex.main.safetyRead

fun Context.setProperty(tag: String, isValue: Boolean) {
    try {
        // The file name is packageName plus "_preference", e.g. "a.b" gives "a.b_preference";
        // every function here must build it identically.
        val spe = getSharedPreferences(packageName + "_preference", Context.MODE_PRIVATE).edit()
        spe.putBoolean(tag, isValue).apply()
        HLog.d(javaClass.simpleName, "setProperty: " + isValue + "  " + tag)
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
}

fun Context.setProperty(tag: String, value: Int) {
    try {
        val spe = getSharedPreferences(packageName + "_preference", Context.MODE_PRIVATE).edit()
        spe.putInt(tag, value).apply()
        HLog.d(javaClass.simpleName, "setProperty: " + value + "  " + tag)
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
}

fun Context.setProperty(tag: String, value: Long) {
    try {
        val spe = getSharedPreferences(packageName + "_preference", Context.MODE_PRIVATE).edit()
        spe.putLong(tag, value).apply()
        HLog.d(javaClass.simpleName, "setProperty: " + value + "  " + tag)
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
}

fun Context.setProperty(tag: String, value: Float) {
    try {
        val spe = getSharedPreferences(packageName + "_preference", Context.MODE_PRIVATE).edit()
        spe.putFloat(tag, value).apply()
        HLog.d(javaClass.simpleName, "setProperty: " + value + "  " + tag)
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
}

fun Context.setProperty(tag: String, value: String) {
    try {
        val spe = getSharedPreferences(packageName + "_preference", Context.MODE_PRIVATE).edit()
        spe.putString(tag, value).apply()
        HLog.d(javaClass.simpleName, "setProperty: " + value + "  " + tag)
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
}

/**
 * A key holding a non-string value makes getString throw ClassCastException, which is caught, so
 * the default comes back, e.g. after setProperty(tag, 5), getProperty(tag, "x") returns "x".
 */
fun Context.getProperty(tag: String, default_value: String): String {
    var result = default_value
    try {
        val sp = getSharedPreferences(packageName + "_preference", Context.MODE_PRIVATE)
        result = sp.getString(tag, default_value)!!
    } catch (ex: Exception) {
        ex.printStackTrace()
        // Returns early so the log step below runs only after a successful read.
        return result
    }

    // Logging sits in its own try so a logging failure cannot replace the value already read.
    try {
        HLog.d(javaClass.simpleName, "getProperty: " + result + "  " + tag)
    } catch (ex: Exception) {
        ex.printStackTrace()
    }

    return result
}

fun Context.getProperty(tag: String, default_value: Boolean): Boolean {
    var result = default_value

    try {
        val sp = getSharedPreferences(packageName + "_preference", Context.MODE_PRIVATE)
        // If logging throws after this assignment, the read value is kept and still returned.
        result = sp.getBoolean(tag, default_value)
        HLog.d(
            javaClass.simpleName, "getProperty: " + result + "  " + tag
        )
    } catch (ex: Exception) {
        ex.printStackTrace()
    }

    return result
}

fun Context.getProperty(tag: String, default_value: Int): Int {
    var result = default_value

    try {
        val sp = getSharedPreferences(packageName + "_preference", Context.MODE_PRIVATE)
        result = sp.getInt(tag, default_value)
        HLog.d(
            javaClass.simpleName, "getProperty: " + result + "  " + tag
        )
    } catch (ex: Exception) {
        ex.printStackTrace()
    }

    return result
}

fun Context.getProperty(tag: String, default_value: Long): Long {
    var result = default_value

    try {
        val sp = getSharedPreferences(packageName + "_preference", Context.MODE_PRIVATE)
        result = sp.getLong(tag, default_value)
        HLog.d(
            javaClass.simpleName, "getProperty: " + result + "  " + tag
        )
    } catch (ex: Exception) {
        ex.printStackTrace()
    }

    return result
}

fun Context.getProperty(tag: String, default_value: Float): Float {
    var result = default_value
    try {
        val sp = getSharedPreferences(packageName + "_preference", Context.MODE_PRIVATE)
        result = sp.getFloat(tag, default_value)
        HLog.d(
            javaClass.simpleName, "getProperty: " + result + "  " + tag
        )
    } catch (ex: Exception) {
        ex.printStackTrace()
    }

    return result
}

/**
 * Returns an empty string when the package is not found, when the app declares no meta-data
 * (metaData is null, raising the caught NullPointerException), or when the key is missing or not a
 * string.
 */
fun Context.checkMetaTag(tag: String): String {
    val value = try {
        val ai =
            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        ai.metaData.getString(tag) ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        HLog.e(
            javaClass.simpleName, "Failed to load meta-data, NameNotFound: " + e.message
        )
        ""
    } catch (e: NullPointerException) {
        HLog.e(
            javaClass.simpleName, "Failed to load meta-data, NullPointer: " + e.message
        )
        ""
    }
    HLog.d(
        javaClass.simpleName, "checkMetaTag: " + tag + " value: " + value
    )
    return value
}

suspend fun Context.readFromAssets(path: String): String? {
    // An IOException from assets.open, such as for a missing path, is not caught here and reaches
    // the caller.
    return assets.open(path).safetyRead()
}
