/*
 * Describes a source whose content comes from a request made of an endpoint plus plain and nested
 * query parameters, held in contentRequest. Parcelling goes through SourceModel.writeToParcel,
 * which writes the type tag, id, name and the other shared fields, and then contentRequest is
 * appended. Restoring needs the tag already consumed: either SourceModel.CREATOR reads it to pick
 * the class, or this class's own CREATOR discards it. Then the parcel constructor reads id and
 * name before readFromParcel reads the rest.
 */
package com.bravebex.social.services.models.sources

import android.os.Parcel
import android.os.Parcelable

open class BravebexSourceModel: SourceModel {
    class BravebexRequest(val endpoint: String) : Parcelable {
        val plainQueryParams = hashMapOf<String, String>()
        val compositeQueryParams = hashMapOf<String, HashMap<String, String>>()

        /**
         * Reads in the same order writeToParcel writes: endpoint, then the plain map, then the
         * nested map. The casts are unchecked, so a parcel holding other map types is not rejected
         * here but fails later, when the entries are used.
         */
        constructor(parcel: Parcel) : this(parcel.readString()!!) {
            @Suppress("UNCHECKED_CAST")
            plainQueryParams.putAll(parcel.readSerializable() as HashMap<String, String>)
            @Suppress("UNCHECKED_CAST")
            compositeQueryParams.putAll(parcel.readSerializable() as HashMap<String, HashMap<String, String>>)
        }

        /**
         * Joins one nested map into key:value pairs separated by commas, writing the key alone
         * when its value is empty. For example {a=1, b=} gives "a:1,b", with pair order following
         * HashMap iteration order. An unknown key gives null, and an empty map gives an empty
         * string.
         */
        fun getStringifiedCompositeValue(key: String): String? =
            compositeQueryParams[key]?.let { params ->
                params.entries
                    .fold(StringBuilder()) { accumulator, (paramKey, paramValue) ->
                        accumulator.apply {
                            append(paramKey)
                            if (paramValue.isNotEmpty()) {
                                append(COMPOSITE_KEY_VALUE_SEPARATOR)
                                append(paramValue)
                            }
                            append(COMPOSITE_PARAMS_SEPARATOR)
                        }
                    }
                    .removeSuffix(",")
                    .toString()
            }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(endpoint)
            parcel.writeSerializable(plainQueryParams)
            parcel.writeSerializable(compositeQueryParams)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<BravebexRequest> {
            private const val COMPOSITE_KEY_VALUE_SEPARATOR = ':'
            private const val COMPOSITE_PARAMS_SEPARATOR = ','

            override fun createFromParcel(parcel: Parcel): BravebexRequest {
                return BravebexRequest(parcel)
            }

            override fun newArray(size: Int): Array<BravebexRequest?> {
                return arrayOfNulls(size)
            }
        }
    }
    override val type: String
        get() = TYPE_BRAVEBEX
    var contentRequest: BravebexRequest? = null

    constructor(
        id: String,
        name: String
    ) : super(id, name)

    constructor(parcel: Parcel): this(parcel.readString()!!, parcel.readString()!!) {
        readFromParcel(parcel)
    }

    override fun readFromParcel(parcel: Parcel) {
        super.readFromParcel(parcel)
        // A null contentRequest survives the round trip, since writeParcelable records a null
        // marker and readParcelable returns null for it.
        contentRequest = parcel.readParcelable(BravebexRequest::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeParcelable(contentRequest, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SourceModel> = object : Parcelable.Creator<SourceModel> {
            override fun createFromParcel(parcel: Parcel): SourceModel {
                // skip the type tag written first by writeToParcel
                parcel.readString()
                return BravebexSourceModel(parcel)
            }

            override fun newArray(size: Int): Array<SourceModel?> = arrayOfNulls(size)
        }
    }
}
