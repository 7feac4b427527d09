/*
 * Creates home-screen shortcuts for two modes, mobile and VR, which open the same shell activity
 * and differ only in a mode extra, label and icon. Each add method first reads a stored per-type
 * flag through getProperty. It then builds the launch intent and sends it by one of two routes:
 * below Android O it broadcasts the legacy install-shortcut intent, and from O on it asks
 * ShortcutManager to pin the shortcut. Last, it stores the flag with setProperty, so later calls
 * do nothing unless force is true.
 */
package `in`.bravebex.launcher.utils

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import android.support.annotation.DrawableRes
import android.support.annotation.RequiresApi

import `in`.bravebex.launcher.getProperty
import `in`.bravebex.launcher.setProperty
import `in`.bravebex.launchers.base.R

object ShortcutUtils {

    /**
     * Passed to setClassName as the activity class name inside this app's own package, so it must
     * be a fully qualified class name.
     */
    const val SHELL_LAUNCHER_ACTIVITY_PACKAGE = "in.bravebex.activities.ShellActivity"

    /**
     * Preference keys for the per-type "already attempted" flags read by isNeedCreateShortcut and
     * written by setAttemptedToCreateShortcut.
     */
    private const val vrShortcutKey = "vrShortcutKey"
    private const val mobileShortcutKey = "mobileShortcutKey"

    /**
     * Type codes accepted by isNeedCreateShortcut and setAttemptedToCreateShortcut.
     */
    const val SHORTCUT_MOBILE_TYPE = 1
    const val SHORTCUT_VR_TYPE = 0

    /**
     * With this type, isNeedCreateShortcut falls to its else branch and returns true, and
     * setAttemptedToCreateShortcut stores nothing.
     */
    const val SHORTCUT_EMPTY_TYPE = -1

    fun addMobileIcon(context: Context, force: Boolean = false) {
        if (isNeedCreateShortcut(context, SHORTCUT_MOBILE_TYPE) || force) {
            val shortcutIntent = Intent()
            shortcutIntent.setClassName(context.packageName, SHELL_LAUNCHER_ACTIVITY_PACKAGE)
            shortcutIntent.putExtra(context.getString(R.string.key_intent_bravebex_mode), context.getString(R.string.intent_bravebex_mode_mobile))
            // Passed to the legacy broadcast path as an extra on the shortcut intent.
            shortcutIntent.putExtra("duplicate", false)
            shortcutIntent.action = Intent.ACTION_MAIN

            val shortcutName = context.getString(R.string.app_name_flat)
            val shortcutIconResid = R.mipmap.ic_launcher_flat

            // Android O and later use the ShortcutManager pin request, and earlier releases use
            // the install broadcast.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                installShortcut(context, shortcutIntent, shortcutName, shortcutIconResid)
            } else {
                requestPinnedShortcut(context, shortcutIntent, shortcutName, shortcutIconResid, context.getString(R.string.intent_bravebex_mode_mobile))
            }
            // The flag is stored right after the request is made, whether or not pinning was
            // supported or the user accepted it, so without force no second attempt is made.
            setAttemptedToCreateShortcut(context, SHORTCUT_MOBILE_TYPE)
        }
    }

    fun addVrIcon(context: Context, force: Boolean = false) {
        if (isNeedCreateShortcut(context, SHORTCUT_VR_TYPE) || force) {
            val shortcutIntent = Intent()
            shortcutIntent.setClassName(context.packageName, SHELL_LAUNCHER_ACTIVITY_PACKAGE)
            shortcutIntent.putExtra(context.getString(R.string.key_intent_bravebex_mode), context.getString(R.string.intent_bravebex_mode_vr))
            shortcutIntent.putExtra("duplicate", false)
            shortcutIntent.action = Intent.ACTION_MAIN

            val shortcutName = context.getString(R.string.app_name_vr)
            val shortcutIconResid = R.mipmap.ic_launcher

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                installShortcut(context, shortcutIntent, shortcutName, shortcutIconResid)
            } else {
                requestPinnedShortcut(context, shortcutIntent, shortcutName, shortcutIconResid, context.getString(R.string.intent_bravebex_mode_vr))
            }
            setAttemptedToCreateShortcut(context, SHORTCUT_VR_TYPE)
        }
    }

    fun setAttemptedToCreateShortcut(context: Context, shortcutType: Int) {
        when (shortcutType) {
            SHORTCUT_VR_TYPE -> context.setProperty(vrShortcutKey, true)
            SHORTCUT_MOBILE_TYPE -> context.setProperty(mobileShortcutKey, true)
        }
    }

    /**
     * Returns true until the matching flag is set; any unknown type, such as -1, always returns
     * true.
     */
    fun isNeedCreateShortcut(context: Context, shortcutType: Int): Boolean =
            when (shortcutType) {
                SHORTCUT_VR_TYPE -> !context.getProperty(vrShortcutKey, false)
                SHORTCUT_MOBILE_TYPE -> !context.getProperty(mobileShortcutKey, false)
                else -> true
            }

    /**
     * True exactly when the add methods take the requestPinnedShortcut branch, so it is true on
     * API 26 and above.
     */
    fun isNeedShortcutDialog(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    /**
     * Pre-O route: wraps the launch intent, label and icon resource in a broadcast that a launcher
     * may pick up.
     */
    private fun installShortcut(context: Context, shortcutIntent: Intent, shortcutName: String, @DrawableRes shortcutIconResid: Int) {
        val intent = Intent()
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName)
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, shortcutIconResid))
        intent.action = "com.android.launcher.action.INSTALL_SHORTCUT"
        context.applicationContext.sendBroadcast(intent)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun requestPinnedShortcut(context: Context, shortcutIntent: Intent, shortcutName: String, @DrawableRes shortcutIconResid: Int, shortcutId: String) {
        // The non-null assertion throws if the ShortcutManager service is unavailable.
        val shortcutManager = context.getSystemService(ShortcutManager::class.java)!!

        // When pinning is unsupported, the method returns silently, but the caller still marks the
        // shortcut as attempted.
        if (shortcutManager.isRequestPinShortcutSupported) {
            // The mode string serves as the shortcut id, so mobile and VR get distinct ids, and
            // each repeat request uses the same id.
            val pinShortcutInfo = ShortcutInfo.Builder(context, shortcutId)
                    .setShortLabel(shortcutName)
                    .setLongLabel(shortcutName)
                    .setIcon(Icon.createWithResource(context, shortcutIconResid))
                    .setIntent(shortcutIntent)
                    .build()

            // The system sends this result intent through the PendingIntent below once the
            // shortcut has been pinned.
            val pinnedShortcutCallbackIntent = shortcutManager.createShortcutResultIntent(pinShortcutInfo)

            val successCallback = PendingIntent.getBroadcast(context, 0,
                    pinnedShortcutCallbackIntent, 0)

            shortcutManager.requestPinShortcut(pinShortcutInfo,
                    successCallback.intentSender)
        }

    }
}
