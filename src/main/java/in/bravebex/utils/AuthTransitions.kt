package `in`.bravebex.utils

import android.app.Activity
import android.content.Intent
import android.support.v4.app.Fragment

import com.bravebex.authentication.facebook.activities.LinkFacebookActivity
import com.bravebex.authentication.facebook.activities.LoginFacebookActivity
import com.bravebex.common.utils.HLog
import com.bravebex.infrastructure.IAuthTransitions

import java.util.ArrayList

/**
 * The app's screens for IAuthTransitions: the Facebook login and linking activities. Linking
 * returns its result (SocialLinkingConstants) to the caller under the request code. There is no
 * Firebase screen in this app, so those transitions only log.
 */
class AuthTransitions : IAuthTransitions {
    companion object {
        private const val TAG = "AuthTransitions"
        /** Read by FacebookBaseActivity. */
        private const val PERMISSIONS_KEY = "permissions"
    }

    override fun openFirebaseAuth(activity: Activity) {
        HLog.d(TAG, "openFirebaseAuth: no Firebase screen in this app")
    }

    override fun openFacebookAuth(activity: Activity) {
        activity.startActivity(Intent(activity, LoginFacebookActivity::class.java))
    }

    override fun openFirebaseLinking(activity: Activity, requestCode: Int) {
        HLog.d(TAG, "openFirebaseLinking: no Firebase screen in this app")
    }

    override fun openFirebaseLinking(fragment: Fragment, requestCode: Int) {
        HLog.d(TAG, "openFirebaseLinking: no Firebase screen in this app")
    }

    override fun openFacebookLinking(activity: Activity, requestCode: Int, permissions: ArrayList<String>) {
        activity.startActivityForResult(linkingIntent(activity, permissions), requestCode)
    }

    override fun openFacebookLinking(fragment: Fragment, requestCode: Int, permissions: ArrayList<String>) {
        fragment.startActivityForResult(linkingIntent(fragment.requireContext(), permissions), requestCode)
    }

    private fun linkingIntent(context: android.content.Context, permissions: ArrayList<String>) =
            Intent(context, LinkFacebookActivity::class.java).putStringArrayListExtra(PERMISSIONS_KEY, permissions)
}
