/*
 * Event that wraps an Intent to request image file details.
 */
package `in`.bravebex.launcher.events

import android.content.Intent

class ImageFileInfoRequestEvent(val intent: Intent)
