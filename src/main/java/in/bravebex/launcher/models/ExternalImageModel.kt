/*
 * Mutable holder for an image's id, file path and title, with zero or empty defaults.
 */
package `in`.bravebex.launcher.models

class ExternalImageModel {
    var imageId: Long = 0
    var filePath: String = ""
    var title: String = ""
}
