/*
 * Login-only view, which adds a way to close the screen.
 */
package com.bravebex.authentication.facebook.views

interface LoginFacebookView : FacebookBaseView {
    fun finishActivity()
}
