/*
 * Describes one skybox choice as either drawable resources, one mono image or a left and right
 * pair, or as a pair of remote image URLs, each with a thumbnail and title. The value -1 marks an
 * unused resource id and an empty string marks an unused URL. isRemote and isStereo derive the
 * kind from these markers.
 */
package com.bravebex.common.components

import android.support.annotation.DrawableRes
import android.support.annotation.NonNull

class SkyboxItem {
    @DrawableRes
    val leftId: Int
    @DrawableRes
    val rightId: Int
    @DrawableRes
    val resTnId: Int
    val title: String
    @NonNull
    val leftUrl: String
    @NonNull
    val rightUrl: String

    /**
     * Mono resource: the same drawable serves as the image and the thumbnail.
     */
    constructor(@DrawableRes resId: Int, title: String) {
        leftId = resId
        rightId = -1
        resTnId = resId
        this.title = title
        leftUrl = ""
        rightUrl = ""
    }

    constructor(@DrawableRes resId: Int, @DrawableRes resTnId: Int, title: String) {
        leftId = resId
        rightId = -1
        this.resTnId = resTnId
        this.title = title
        leftUrl = ""
        rightUrl = ""
    }

    constructor(@DrawableRes leftId: Int, @DrawableRes rightId: Int, @DrawableRes resTnId: Int, title: String) {
        this.leftId = leftId
        this.rightId = rightId
        this.resTnId = resTnId
        this.title = title
        leftUrl = ""
        rightUrl = ""
    }

    /**
     * Both ids are -1 here, so isRemote holds whenever leftUrl is non-empty.
     */
    constructor(@NonNull leftUrl: String, @NonNull rightUrl: String, @DrawableRes resTnId: Int, title: String) {
        leftId = -1
        rightId = -1
        this.resTnId = resTnId
        this.title = title
        this.leftUrl = leftUrl
        this.rightUrl = rightUrl
    }

    val isRemote: Boolean
        get() = leftId <= 0 && rightId <= 0 && leftUrl.isNotEmpty()

    /**
     * && binds before ||: for example, rightId 5 is stereo, while a URL item with an empty
     * rightUrl is mono.
     */
    val isStereo: Boolean
        get() = rightId != -1 || isRemote && rightUrl.isNotEmpty()
}
