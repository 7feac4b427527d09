package com.bravebex.social.services.models.sources

import android.os.Parcel
import android.os.Parcelable

/**
 * Uses the same parcel layout as BravebexSourceModel, including contentRequest. Only the type tag
 * differs.
 */
class FeedSourceModel : BravebexSourceModel {

    override val type: String
        get() = TYPE_FEED

    constructor(
        id: String,
        name: String
    ) : super(id, name)

    /**
     * id and name come first, as they are written right after the tag.
     */
    constructor(parcel: Parcel): this(parcel.readString()!!, parcel.readString()!!) {
        readFromParcel(parcel)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SourceModel> = object : Parcelable.Creator<SourceModel> {
            override fun createFromParcel(parcel: Parcel): SourceModel {
                // skip the type tag written first by writeToParcel
                parcel.readString()
                return FeedSourceModel(parcel)
            }

            override fun newArray(size: Int): Array<SourceModel?> = arrayOfNulls(size)
        }
    }
}
