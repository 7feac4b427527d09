/*
 * Event that asks to open a given local video model.
 */
package com.bravebex.events

import `in`.bravebex.launcher.models.ExternalVideoModel

class OpenLocalVideoEvent(val video: ExternalVideoModel)
