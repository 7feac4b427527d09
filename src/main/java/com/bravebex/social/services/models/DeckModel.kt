/*
 * Holds a deck's editable state and moves it three ways: through an Android Parcel, by copying
 * into a new instance, and as a JSON request body. Parcel writing and reading must handle fields
 * in the same order. Equals and hashCode cover the same fields, and both compare the profile only
 * by its uid.
 */
package com.bravebex.social.services.models

import android.os.Parcel
import android.os.Parcelable
import com.bravebex.addOptProperty
import com.bravebex.social.services.models.sources.SourceModel
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import `in`.bravebex.social.model.ProfileItem

open class DeckModel(
    var id: String = ""
) : Parcelable {
    var title: String = ""
    var description: String = ""
    /**
     * Keyed by source id. Only the keys go into the JSON, while the parcel carries the values and
     * rebuilds the keys from each value's id.
     */
    var sources: HashMap<String, SourceModel> = hashMapOf()
    var referencesCount: Int = 0
    var categoryName: String = ""
    var referredDecks: ArrayList<String> = arrayListOf()
    var profile: ProfileItem = ProfileItem()
    var `public`: Boolean = false
    /**
     * Defaults to idle. The parcel carries it, but toDeckJson leaves it out.
     */
    var approvalStatus: String = STATUS_APPROVE_IDLE
    var layout: String = GRID_LAYOUT

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change to one side must
     * be made to the other. Strings are asserted non-null, so a null string in the parcel throws
     * here.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!) {
        title = parcel.readString()!!
        description = parcel.readString()!!
        val sourcesList = ArrayList<SourceModel>()
        parcel.readTypedList(sourcesList, SourceModel.CREATOR)
        // Sources are parcelled as a list and keyed by their id again
        sourcesList.associateByTo(sources) { it.id }
        referencesCount = parcel.readInt()
        categoryName = parcel.readString()!!
        parcel.readStringList(referredDecks)
        // A null profile leaves the default empty ProfileItem in place.
        parcel.readParcelable<ProfileItem>(ProfileItem::class.java.classLoader)?.let { profile = it }
        // Only byte 1 reads as public, and any other value reads as false.
        `public` = parcel.readByte() == 1.toByte()
        layout = parcel.readString()!!
        approvalStatus = parcel.readString()!!
    }

    /**
     * Copies the map and list into new containers, so adding or removing sources or referred decks
     * on the copy leaves the original untouched. The SourceModel values and the profile are still
     * the same objects as in the original.
     */
    constructor(deckModel: DeckModel) : this(deckModel.id) {
        title = deckModel.title
        description = deckModel.description
        sources = HashMap(deckModel.sources)
        referencesCount = deckModel.referencesCount
        categoryName = deckModel.categoryName
        referredDecks = ArrayList(deckModel.referredDecks)
        profile = deckModel.profile
        `public` = deckModel.`public`
        layout = deckModel.layout
        approvalStatus = deckModel.approvalStatus
    }

    /**
     * Sends title, category, source ids, referred deck ids, the public flag and layout, but not
     * id, description, referencesCount, profile or approvalStatus. With categoryRequired true, the
     * category is always added, even when it is empty.
     */
    open fun toDeckJson(categoryRequired: Boolean = false): JsonObject {
        return JsonObject().apply {
            addProperty("title", title)

            when (categoryRequired) {
                true -> addProperty("category", categoryName)
                false -> addOptProperty("category", categoryName)
            }

            val sourcesArray = JsonArray()
            // Source ids come out in HashMap iteration order, not the order they were added.
            sources.keys.forEach { sourceId ->
                sourcesArray.add(sourceId)
            }
            add("sources", sourcesArray)

            val decksArray = JsonArray()
            referredDecks.forEach {
                decksArray.add(it)
            }
            add("referredDecks", decksArray)

            addProperty("public", `public`)
            addProperty("layout", layout)
        }
    }

    /**
     * Two decks count as equal when their profile uids match, even if other profile fields differ.
     */
    override fun equals(other: Any?): Boolean {
        return this === other || other is DeckModel &&
        id == other.id &&
        title == other.title &&
        description == other.description &&
        sources == other.sources &&
        referencesCount == other.referencesCount &&
        categoryName == other.categoryName &&
        referredDecks == other.referredDecks &&
        profile.uid == other.profile.uid &&
        `public` == other.`public` &&
        approvalStatus == other.approvalStatus &&
        layout == other.layout
    }

    /**
     * Uses profile.uid rather than the whole profile, so it stays consistent with equals.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + sources.hashCode()
        result = 31 * result + referencesCount
        result = 31 * result + categoryName.hashCode()
        result = 31 * result + referredDecks.hashCode()
        result = 31 * result + profile.uid.hashCode()
        result = 31 * result + `public`.hashCode()
        result = 31 * result + approvalStatus.hashCode()
        result = 31 * result + layout.hashCode()
        return result
    }

    override fun writeToParcel(
        dest: Parcel,
        flags: Int
    ) {
        dest.writeString(id)
        dest.writeString(title)
        dest.writeString(description)
        // Only the map values are written. A key that differs from its value's id comes back under
        // the value's id.
        dest.writeTypedList(sources.map { it.value }.toMutableList())
        dest.writeInt(referencesCount)
        dest.writeString(categoryName)
        dest.writeStringList(referredDecks)
        dest.writeParcelable(profile, flags)
        dest.writeByte(if (`public`) 1 else 0)
        dest.writeString(layout)
        dest.writeString(approvalStatus)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DeckModel> = object : Parcelable.Creator<DeckModel> {
            override fun createFromParcel(parcel: Parcel): DeckModel = DeckModel(parcel)

            override fun newArray(size: Int): Array<DeckModel?> = arrayOfNulls(size)
        }
        const val STATUS_APPROVE_IDLE = "idle"
        const val STATUS_APPROVE_PENDING = "pending"
        const val STATUS_APPROVE_APPROVED = "approved"
        const val STATUS_APPROVE_REJECTED = "rejected"

        const val GRID_LAYOUT = "grid"
        const val LIST_LAYOUT = "list"
    }
}
