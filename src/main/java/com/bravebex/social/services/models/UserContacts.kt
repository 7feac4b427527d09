/*
 * Holds a user's phone numbers and emails and passes them through an Android Parcel. It writes
 * userId, phones and emails in the same order the parcel constructor reads them, and a null userId
 * in the parcel throws on read.
 */
package com.bravebex.social.services.models

import android.os.Parcel
import android.os.Parcelable

class UserContacts(
        val userId: String
) : Parcelable {
    var phones: List<String> = emptyList()
    var emails: List<String> = emptyList()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(userId)
        parcel.writeStringList(phones)
        parcel.writeStringList(emails)
    }

    override fun describeContents(): Int {
        return 0
    }


    constructor(parcel: Parcel) : this(parcel.readString()!!) {
        // A null list in the parcel becomes an empty list instead of null.
        phones = parcel.createStringArrayList().orEmpty()
        emails = parcel.createStringArrayList().orEmpty()
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserContacts> = object : Parcelable.Creator<UserContacts> {
            override fun createFromParcel(parcel: Parcel): UserContacts = UserContacts(parcel)

            override fun newArray(size: Int): Array<UserContacts?> = arrayOfNulls(size)
        }
    }
}
