/*
 * Carries the result of a readability extraction, meaning title, author, image, content and a
 * status code, across Android Parcels. The write order in writeToParcel must match the read order
 * of the parcel constructor field for field.
 */
package com.bravebex.pulse.services.data

import android.os.Parcel
import android.os.Parcelable

class ReadabilityDataModel(
    val title: String = "",
    val author: String = "",
    val image: String = "",
    val content: String = "",
    val statusCode: Int
) : Parcelable {
    /**
     * Reads back in write order; a null string in the parcel makes !! throw a
     * NullPointerException.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(author)
        parcel.writeString(image)
        parcel.writeString(content)
        parcel.writeInt(statusCode)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up a Parcelable's creator by the name CREATOR, so the companion object must
     * keep this name.
     */
    companion object CREATOR : Parcelable.Creator<ReadabilityDataModel> {
        override fun createFromParcel(parcel: Parcel): ReadabilityDataModel {
            return ReadabilityDataModel(parcel)
        }

        override fun newArray(size: Int): Array<ReadabilityDataModel?> {
            return arrayOfNulls(size)
        }
    }
}
