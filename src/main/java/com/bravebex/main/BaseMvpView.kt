/*
 * Defines the minimal view contract presenters hold: show and hide progress.
 */
package com.bravebex.main

interface BaseMvpView {

    fun showProgress()

    fun hideProgress()
}
