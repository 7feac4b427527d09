/*
 * ResourceModel holds one video or web-article item with its social counters, comments,
 * connections and per-emotion tallies, and turns them into display strings using DateUtils,
 * NumberFormat and Android string resources. The emotion-decorated strings all rely on the private
 * getCommonEmotion, which picks the tag with the highest tally. updateSocialInfo refreshes only
 * the social fields from a newer instance and leaves identity, content and provider alone.
 * Parcelable support writes and reads the fields in one fixed order, so writeToParcel and the
 * Parcel constructor must always be changed together.
 */
package com.bravebex.pulse.services.data

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import com.bravebex.common.framework.Utilities
import com.bravebex.social.services.models.sources.SourceModel
import com.bravebex.social.utils.DateUtils
import `in`.bravebex.social.R
import `in`.bravebex.social.data.SocialConstants
import `in`.bravebex.social.model.CommentModel
import `in`.bravebex.social.model.ProfileItem
import `in`.bravebex.social.tools.EmotionsTool
import java.text.NumberFormat

class ResourceModel(
    val schemeId: String,
    val title: String,
    val type: Int = TYPE_VIDEO
) : Parcelable {
    // Derived from the part of schemeId after the first ':'
    var id: String = ""
        get() {
            // Only the first colon splits: "video:abc" gives "abc", "a:b:c" gives "b:c", and a
            // schemeId with no colon is returned whole; the backing field is never read.
            val index = schemeId.indexOf(':')
            return if (index >= 0) schemeId.substring(index + 1) else schemeId
        }
        private set
    var description: String = ""
    var icon: String = ""
    var viewCount: Int = 0
    var commentCount: Int = 0
    var reactionCount: Int = 0
    var bookmarkCount: Int = 0
    var created: Long = 0L
    var totalConnectionCount: Int = 0
    var reactionTag: String = ""
    var comments: List<CommentModel> = emptyList()
    var connections: List<ProfileItem> = emptyList()
    var metaTags: List<String> = emptyList()
    var duration: Long = 0
    var isBookmarked: Boolean = false
    var ownerId: String = ""
    var facebookScope: String = ""
    var url: String = ""
    var creationDate: Long = 0
    var contentAuthor: String = ""
    var notSafe: Boolean = false
    var provider: SourceModel? = null
        set(value) {
            field = value
            // The provider can only switch notSafe on: assigning a safe source or null leaves an
            // earlier true in place.
            notSafe = notSafe or (value?.notSafe ?: false)
        }
    /**
     * Holds one tally per entry of SocialConstants.EMOTIONS_TAGS, in the same index order, which
     * getCommonEmotion relies on.
     */
    var emotionsAmounts: IntArray = IntArray(SocialConstants.EMOTIONS_TAGS.size) { 0 }
    val categories = ArrayList<String>()

    fun getShortResourceDetails(context: Context): String {
        return when {
            // With zero views only the short date is shown, or an empty string when created is not
            // positive; otherwise the view count and date are joined as "views | date".
            viewCount == 0 -> if (created > 0) DateUtils.generateShortDate(created) else ""
            else -> getShortResourceDetails(context, viewCount, created)
        }
    }

    fun getShortResourceDetails(context: Context, viewCount: Int, date: Long): String {
        val viewString = String.format(context.getString(R.string.social_views), DateUtils.generateShortCount(viewCount))
        val dateString = DateUtils.generateShortDate(date)
        return "$viewString | $dateString"
    }

    fun getShortResourceDetailsWithEmotion(context: Context): String {
        val common = getCommonEmotion()
        var details = getShortResourceDetails(context)
        // The emotion code is prepended only when at least one emotion tally is above zero.
        if (!TextUtils.isEmpty(common))
            details = "${getCommonEmotion()} $details"
        return details
    }

    fun getLongResourceDetails(context: Context): String {
        return "${DateUtils.generateLongDate(created)} | ${getLongViewsDetails(context)}"
    }

    fun getLongViewsDetails(context: Context): String {
        // When any connections viewed the item, their count replaces the overall view count rather
        // than being added to it.
        return if (totalConnectionCount == 0) {
            String.format(context.getString(R.string.social_views), DateUtils.generateShortCount(viewCount))
        } else {
            String.format(context.getString(R.string.social_deck_item_info_viewed_by_connections),
                    NumberFormat.getIntegerInstance().format(totalConnectionCount))
        }
    }

    fun getFullViewsInfo(context: Context): String {
        return StringBuilder().apply {
            // Unlike getLongViewsDetails, this always shows the full grouped view count and
            // appends the connection count after it when positive.
            append(String.format(context.getString(R.string.social_views), NumberFormat.getIntegerInstance().format(viewCount)))
            if (totalConnectionCount > 0) {
                append(" | ")
                append(String.format(context.getString(R.string.social_deck_item_info_viewed_by_connections), NumberFormat.getIntegerInstance().format(totalConnectionCount)))
            }
        }.toString()
    }

    fun getCreationInfo(context: Context): String{
        return StringBuilder().apply {
            append(context.getString(R.string.social_resource_created_by_label))
            append(' ')
            append(contentAuthor)
            append(", ")
            // The date is upper-cased with the default locale.
            append(DateUtils.generateLongDate(creationDate).toUpperCase())
        }.toString()
    }

    fun getCommentCountString(context: Context): String {
        return String.format(context.getString(R.string.social_deck_item_info_comments), DateUtils.generateShortCount(commentCount))
    }

    fun getLastCommentText(context: Context): Spannable {
        // With no comments a bold placeholder is shown; otherwise only the first comment in the
        // list is used. The HTML text is converted to a Spanned and handed to
        // EmotionsTool.process16dp before being returned.
        val text =
                if (comments.isEmpty()) "<b>${context.getString(R.string.social_no_comment)}</b>"
                else {
                    val comment = comments[0]
                    DateUtils.getProfileMessageWithEmotion(comment.profileItem.username,
                            comment.message,
                            comment.emotion)
                }

        val spanned = SpannableString.valueOf(Utilities.fromHtmlToSpanned(text))
        EmotionsTool.process16dp(context, spanned)
        return spanned
    }

    fun getConnectionListText(): String {
        // An empty connection list yields an empty string.
        return TextUtils.join(", ", connections.map { it.username })
    }

    fun getTitleWithEmotion(): String {
        val common = getCommonEmotion()
        return if (!TextUtils.isEmpty(common)) "$title ${getCommonEmotion()}" else title
    }

    private fun getCommonEmotion(): String {
        var maxAmount = 0
        var commonEmotion = ""
        for (index in SocialConstants.EMOTIONS_TAGS.indices) {
            // The strict comparison means ties keep the earliest index, and all-zero tallies leave
            // commonEmotion empty; for tallies [0, 3, 3] the tag at index 1 wins and is returned
            // as ":tag:".
            if (emotionsAmounts[index] > maxAmount) {
                maxAmount = emotionsAmounts[index]
                commonEmotion = SocialConstants.EMOTIONS_TAGS[index]
            }
        }

        return if (!TextUtils.isEmpty(commonEmotion)) ":$commonEmotion:" else ""
    }

    /**
     * Lists and the emotionsAmounts array are taken by reference, so later changes to other's
     * array show up here. notSafe is overwritten outright, so a true flag can be cleared, unlike
     * with the provider setter.
     */
    fun updateSocialInfo(other: ResourceModel) {
        viewCount = other.viewCount
        commentCount = other.commentCount
        reactionCount = other.reactionCount
        bookmarkCount = other.bookmarkCount
        created = other.created
        totalConnectionCount = other.totalConnectionCount
        comments = other.comments
        connections = other.connections
        reactionTag = other.reactionTag
        metaTags = other.metaTags
        emotionsAmounts = other.emotionsAmounts
        ownerId = other.ownerId
        facebookScope = other.facebookScope
        this.notSafe = other.notSafe
    }

    /**
     * Reads must follow exactly the order of writeToParcel; any null string read here throws
     * through the !! operators.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt()
    ) {
        this.provider = parcel.readParcelable(SourceModel::class.java.classLoader)
        description = parcel.readString()!!
        icon = parcel.readString()!!
        viewCount = parcel.readInt()
        commentCount = parcel.readInt()
        reactionCount = parcel.readInt()
        bookmarkCount = parcel.readInt()
        created = parcel.readLong()
        duration = parcel.readLong()
        totalConnectionCount = parcel.readInt()
        reactionTag = parcel.readString()!!
        val list = ArrayList<CommentModel>()
        parcel.readTypedList(list, CommentModel.CREATOR)
        comments = list.toList()
        val connectionsList = ArrayList<ProfileItem>()
        parcel.readTypedList(connectionsList, ProfileItem.CREATOR)
        connections = connectionsList.toList()
        val metaTagsList = ArrayList<String>()
        parcel.readStringList(metaTagsList)
        metaTags = metaTagsList.toList()
        // Fills the existing array in place; if the parcel holds an array of a different length,
        // Parcel.readIntArray throws.
        parcel.readIntArray(emotionsAmounts)
        isBookmarked = parcel.readByte() != 0.toByte()
        ownerId = parcel.readString()!!
        facebookScope = parcel.readString()!!
        url = parcel.readString()!!
        creationDate = parcel.readLong()
        contentAuthor = parcel.readString()!!
        // Read after the provider, so this value replaces whatever the provider setter merged into
        // notSafe.
        notSafe = parcel.readByte() > 0
        // categories is a val, so the stored strings are appended to the existing empty list.
        parcel.readStringList(categories)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(schemeId)
        dest.writeString(title)
        dest.writeInt(type)
        // The provider may be null; writeParcelable records that and the reader gets null back.
        dest.writeParcelable(provider, flags)
        dest.writeString(description)
        dest.writeString(icon)
        dest.writeInt(viewCount)
        dest.writeInt(commentCount)
        dest.writeInt(reactionCount)
        dest.writeInt(bookmarkCount)
        dest.writeLong(created)
        dest.writeLong(duration)
        dest.writeInt(totalConnectionCount)
        dest.writeString(reactionTag)
        dest.writeTypedList(comments)
        dest.writeTypedList(connections)
        dest.writeStringList(metaTags)
        dest.writeIntArray(emotionsAmounts)
        dest.writeByte((if (isBookmarked) 1 else 0).toByte())
        dest.writeString(ownerId)
        dest.writeString(facebookScope)
        dest.writeString(url)
        dest.writeLong(creationDate)
        dest.writeString(contentAuthor)
        // Stored as 1 or 0 and read back with a greater-than-zero test.
        dest.writeByte(if (notSafe) 1 else 0)
        dest.writeStringList(categories)
    }

    /**
     * No file descriptors are carried, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * Values for the type constructor parameter; TYPE_VIDEO is the default.
         */
        const val TYPE_VIDEO = 0
        const val TYPE_WEB_ARTICLE = 1

        @JvmField
        val CREATOR: Parcelable.Creator<ResourceModel> = object : Parcelable.Creator<ResourceModel> {
            override fun createFromParcel(parcel: Parcel): ResourceModel {
                return ResourceModel(parcel)
            }

            override fun newArray(size: Int): Array<ResourceModel?> {
                return arrayOfNulls(size)
            }
        }
    }
}
