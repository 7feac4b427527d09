/*
 * An RSS source that adds rssUrl, which is parcelled after all base fields and added to the JSON
 * form alongside them.
 */
package com.bravebex.social.services.models.sources

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonObject

class TextSourceModel : SourceModel {

    override val type: String
        get() = TYPE_RSS

    var rssUrl = ""

    constructor(
        id: String,
        name: String
    ) : super(id, name)

    constructor(parcel: Parcel): this(parcel.readString()!!, parcel.readString()!!) {
        readFromParcel(parcel)
    }

    /**
     * rssUrl is read last because writeToParcel writes it after every base field.
     */
    override fun readFromParcel(parcel: Parcel) {
        super.readFromParcel(parcel)
        rssUrl = parcel.readString()!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(rssUrl)
    }

    override fun toJson(): JsonObject = super.toJson().apply {
        addProperty("rssUrl", rssUrl)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SourceModel> = object : Parcelable.Creator<SourceModel> {
            // Used when this class is named directly as the creator. The tag still sits first in
            // the parcel, so it is read and dropped before the constructor reads id.
            override fun createFromParcel(parcel: Parcel): SourceModel {
                // skip the type tag written first by writeToParcel
                parcel.readString()
                return TextSourceModel(parcel)
            }

            override fun newArray(size: Int): Array<SourceModel?> = arrayOfNulls(size)
        }
    }
}
