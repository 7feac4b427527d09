/*
 * Declares a settable Lightsaber Injector slot that BaseApplication fills and fragments read
 * through BaseActivity.
 */
package com.bravebex.ioc

import io.michaelrocks.lightsaber.Injector

interface IEnrichableItem {
  var appInjector: Injector
}
