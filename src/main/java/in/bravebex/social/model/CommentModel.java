/*
 * Holds one comment: the author's profile, the message text, an emotion string, a created value
 * and a position, and carries it across Android Parcels. The shorter constructors fill created and
 * position with 0, so a comment built from only profile, message and emotion has both at 0. Only
 * position can change after construction, through setPosition. The parcel constructor reads fields
 * in exactly the order writeToParcel writes them, and CREATOR is what Android uses to rebuild
 * instances and arrays of them.
 */
package in.bravebex.social.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CommentModel implements Parcelable {

    private ProfileItem profileItem;
    private String message;
    private String emotion;
    private long created;
    private long position;

    public CommentModel(ProfileItem profileItem, String message, String emotion) {
        this(profileItem, message, emotion, 0L);
    }

    public CommentModel(ProfileItem profileItem, String message, String emotion, long created) {
        this(profileItem, message, emotion, created, 0L);
    }

    public CommentModel(ProfileItem profileItem, String message, String emotion, long created, long position) {
        this.profileItem = profileItem;
        this.message = message;
        this.emotion = emotion;
        this.created = created;
        this.position = position;
    }

    public ProfileItem getProfileItem() {
        return profileItem;
    }

    public String getMessage() {
        return message;
    }

    public String getEmotion() {
        return emotion;
    }

    public long getCreated() {
        return created;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    protected CommentModel(Parcel in) {
        // Reading the nested profile needs ProfileItem's class loader; these five reads must stay
        // in the same order as the writes in writeToParcel, or values land in the wrong fields.
        profileItem = in.readParcelable(ProfileItem.class.getClassLoader());
        message = in.readString();
        emotion = in.readString();
        created = in.readLong();
        position = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(profileItem, flags);
        dest.writeString(message);
        dest.writeString(emotion);
        dest.writeLong(created);
        dest.writeLong(position);
    }

    public static final Parcelable.Creator<CommentModel> CREATOR = new Parcelable.Creator<CommentModel>() {
        @Override
        public CommentModel createFromParcel(Parcel in) {
            return new CommentModel(in);
        }

        @Override
        public CommentModel[] newArray(int size) {
            return new CommentModel[size];
        }
    };
}
