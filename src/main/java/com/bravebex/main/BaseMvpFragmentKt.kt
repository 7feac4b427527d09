/*
 * Gets a Toolbar's navigation button so a long-click listener can be set.
 */
package com.bravebex.main

import android.support.v7.widget.Toolbar
import android.view.View
import com.bravebex.common.utils.HLog

// Reads the toolbar's private navigation button through reflection
internal fun Toolbar.getNavButton(): View? = try {
  val navButtonField = this::class.java.getDeclaredField("mNavButtonView")
  navButtonField.isAccessible = true
  navButtonField[this] as? View
} catch (ex: Exception) {
  // Any reflection failure is logged and yields null.
  HLog.e("BaseMvpFragment", ex)
  null
}
