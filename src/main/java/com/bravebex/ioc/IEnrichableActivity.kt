/*
 * Marks an activity as an IEnrichableItem, so BaseApplication assigns its injector when the
 * activity is created.
 */
package com.bravebex.ioc

interface IEnrichableActivity : IEnrichableItem
