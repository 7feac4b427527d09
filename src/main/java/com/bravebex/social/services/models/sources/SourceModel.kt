/*
 * Base for every source type, holding id, name, url, image, description and a notSafe flag, with
 * parcel and JSON forms. writeToParcel puts the type tag first, then id and name, then the other
 * fields. Subclass parcel constructors read id and name, then readFromParcel reads the rest.
 * Subclasses append their own fields after calling super, in both directions. CREATOR reads the
 * tag and dispatches to the matching subclass.
 */
package com.bravebex.social.services.models.sources

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonObject

abstract class SourceModel(
    val id: String,
    val name: String
) : Parcelable {
    var url: String = ""
    var image = ""
    var description: String = ""
    var notSafe: Boolean = false

    abstract val type: String

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(url)
        parcel.writeString(image)
        parcel.writeString(description)
        parcel.writeByte((if (notSafe) 1.toByte() else 0.toByte()))
    }

    /**
     * Must read url, image, description and the flag in write order, after the subclass
     * constructor has already taken id and name. A null string here throws at the non-null
     * assertion.
     */
    protected open fun readFromParcel(parcel: Parcel) {
        url = parcel.readString()!!
        image = parcel.readString()!!
        description = parcel.readString()!!
        notSafe = parcel.readByte().toInt() > 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Two sources are equal only when their exact classes match and their ids match, so a feed
        // source and a bravebex source sharing an id differ; hashCode uses the id alone.
        if (javaClass != other?.javaClass) return false

        other as SourceModel

        return id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    open fun toJson(): JsonObject = JsonObject().also {
        it.addProperty("type", type)
        it.addProperty("title", name)
        it.addProperty("description", description)
        it.addProperty("url", url)
        it.addProperty("notSafe", notSafe)
        if (image.isNotEmpty()) {
            it.addProperty("iconUrl", image)
        }
    }

    companion object {
        const val TYPE_UNSPECIFIED = "unspecified"
        const val TYPE_RSS = "rss"
        const val TYPE_FEED = "feed"
        const val TYPE_BRAVEBEX = "bravebex"
        const val TYPE_WEB_CRAWLER = "crawler"

        @JvmField
        val CREATOR: Parcelable.Creator<SourceModel> =
            object : Parcelable.Creator<SourceModel> {
                override fun createFromParcel(parcel: Parcel): SourceModel {
                    // Consumes the tag here, so each subclass constructor starts reading at id.
                    // Any tag not listed throws.
                    return when (val type = parcel.readString()) {
                        TYPE_UNSPECIFIED -> UnspecifiedSourceModel(parcel)
                        TYPE_RSS -> TextSourceModel(parcel)
                        TYPE_FEED -> FeedSourceModel(parcel)
                        TYPE_BRAVEBEX -> BravebexSourceModel(parcel)
                        else -> throw IllegalArgumentException("unknown type of source $type")
                    }
                }

                override fun newArray(size: Int): Array<SourceModel?> = arrayOfNulls(size)
            }
    }
}
