/*
 * Event carrying the image model result, which may be null.
 */
package `in`.bravebex.launcher.events

import `in`.bravebex.launcher.models.ExternalImageModel

class ImageFileInfoResponseEvent(val model: ExternalImageModel?)
