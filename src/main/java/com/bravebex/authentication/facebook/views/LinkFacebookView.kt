/*
 * Adds linking results to the base view: a finishing result code and three separate link errors.
 */
package com.bravebex.authentication.facebook.views

interface LinkFacebookView : FacebookBaseView {
    fun finishActivityWithResultCode(resultCode: Int)

    fun showErrorAlreadyLinked()

    fun showErrorUsedByAnother()

    fun showErrorGeneral()
}
