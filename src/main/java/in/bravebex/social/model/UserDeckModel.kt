/*
 * Extends the deck model with a deck kind and an on/off flag, and carries both through parceling,
 * equality and a small JSON form.
 */
package `in`.bravebex.social.model

import android.os.Parcel
import android.os.Parcelable
import com.bravebex.social.services.models.DeckModel
import com.google.gson.JsonObject

class UserDeckModel : DeckModel {
    var type: String = DECK_TYPE_CUSTOM
    var enabled: Boolean = false

    constructor(parcel: Parcel) : super(parcel) {
        // Reads must follow the order used in writeToParcel: parent fields first, then type, then
        // one byte where 1 means enabled.
        type = parcel.readString()!!
        enabled = parcel.readByte() == 1.toByte()
    }

    constructor(deckModel: DeckModel, type: String, enabled: Boolean) : super(deckModel) {
        this.type = type
        this.enabled = enabled
    }

    /**
     * Leaves enabled at its false default.
     */
    constructor(id: String, type: String) : super(id) {
        this.type = type
    }


    /**
     * True only for a user_default deck whose inherited sources map has a non-null "feed" entry,
     * so a custom deck with a feed source is not a feed deck.
     */
    fun isFeedDeck() = type == DECK_TYPE_USER_DEFAULT && sources["feed"] != null

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(type)
        dest.writeByte(if (enabled) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    fun toUserDeckJson(): JsonObject {
        val userDeckJson = JsonObject()
        userDeckJson.addProperty("_id", id)
        userDeckJson.addProperty("type", type)
        // The flag goes out under the "show" key, so an enabled deck yields {"_id": id, "type":
        // type, "show": true}.
        userDeckJson.addProperty("show", enabled)
        return userDeckJson
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserDeckModel) return false
        // Equality adds type and enabled on top of the parent's check, and hashCode mixes the same
        // two fields into the parent's hash, so equal decks also hash alike.
        if (!super.equals(other)) return false

        if (type != other.type) return false
        if (enabled != other.enabled) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + enabled.hashCode()
        return result
    }

    companion object {
        const val DECK_TYPE_USER_DEFAULT = "user_default"
        const val DECK_TYPE_CUSTOM = "custom"
        @JvmField
        val CREATOR: Parcelable.Creator<UserDeckModel> = object : Parcelable.Creator<UserDeckModel> {
            override fun createFromParcel(parcel: Parcel): UserDeckModel {
                return UserDeckModel(parcel)
            }

            override fun newArray(size: Int): Array<UserDeckModel?> {
                return arrayOfNulls(size)
            }
        }
    }
}
