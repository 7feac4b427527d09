/*
 * Event that asks to open a given local image model.
 */
package com.bravebex.events

import `in`.bravebex.launcher.models.ExternalImageModel

class OpenLocalImageEvent(val image: ExternalImageModel)
