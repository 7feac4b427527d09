/*
 * Declares how to start sign-in and account-linking flows for Firebase and Facebook, from either
 * an Activity or a support Fragment.
 */
package com.bravebex.infrastructure

import android.app.Activity
import android.support.v4.app.Fragment

interface IAuthTransitions {
    fun openFirebaseAuth(activity: Activity)
    fun openFacebookAuth(activity: Activity)
    fun openFirebaseLinking(activity: Activity, requestCode: Int)
    fun openFirebaseLinking(fragment: Fragment, requestCode: Int)
    /**
     * Kotlin evaluates the default for permissions on each call, so each call gets a fresh empty
     * list.
     */
    fun openFacebookLinking(activity: Activity, requestCode: Int, permissions: java.util.ArrayList<String> = java.util.ArrayList<String>())
    fun openFacebookLinking(fragment: Fragment, requestCode: Int, permissions: java.util.ArrayList<String> = java.util.ArrayList<String>())
}
