/*
 * Mutable holder for a video's path and title, both empty by default.
 */
package `in`.bravebex.launcher.models

class ExternalVideoModel {
    var path: String = ""
    var title: String = ""
}
