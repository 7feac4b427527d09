/*
 * A source tagged unspecified with no fields beyond SourceModel, so its parcel holds only the base
 * layout.
 */
package com.bravebex.social.services.models.sources

import android.os.Parcel
import android.os.Parcelable

class UnspecifiedSourceModel: SourceModel {
    override val type: String
        get() = TYPE_UNSPECIFIED

    constructor(
        id: String,
        name: String
    ) : super(id, name)

    constructor(parcel: Parcel): this(parcel.readString()!!, parcel.readString()!!) {
        readFromParcel(parcel)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SourceModel> = object : Parcelable.Creator<SourceModel> {
            // Drops the leading type tag, which SourceModel.writeToParcel always writes, before
            // the constructor reads id and name.
            override fun createFromParcel(parcel: Parcel): SourceModel {
                // skip the type tag written first by writeToParcel
                parcel.readString()
                return UnspecifiedSourceModel(parcel)
            }

            override fun newArray(size: Int): Array<SourceModel?> = arrayOfNulls(size)
        }
    }
}
