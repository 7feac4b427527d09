/*
 * Holds a user's profile: identity and name strings, social counters and flags, achievements and
 * per-emotion reaction totals, and turns the uid into avatar URLs under
 * SocialConstants.getRootUrl(). The getters for uid and the name fields return "" instead of null,
 * so display code can use them directly, while getDescription returns the raw value. Instances
 * start empty and are filled by setters, or are rebuilt from a Parcel whose reads mirror
 * writeToParcel field by field. The reaction array is sized from SocialConstants.EMOTIONS_TAGS at
 * construction, and the parcel constructor fills that same array.
 */
package in.bravebex.social.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import in.bravebex.social.data.SocialConstants;

import java.util.HashMap;
import java.util.Locale;

public class ProfileItem implements Parcelable {

    private String uid = null;
    private String username = null;
    private String email = null;
    private String firstName = null;
    private String lastName = null;
    private String description = null;
    private int connectionCount = 0;
    private int followersCount = 0;
    private int followingCount = 0;
    private int buddiesCount = 0;
    private boolean ownProfile = false;
    private boolean isFollower = false;
    private boolean isFollowing = false;
    private boolean isTopFriend = false;

    private int referralsCount = 0;
    /**
     * Starts as an empty map, but setAchievements may replace it with null, which isVoyager checks
     * for.
     */
    private HashMap<String, String> achievements = new HashMap<>();
    /**
     * Has exactly EMOTIONS_TAGS.length slots, all 0, until setReactionsAmounts replaces the array.
     */
    private int[] reactionsAmounts = new int[SocialConstants.EMOTIONS_TAGS.length];

    public ProfileItem() {
    }

    public boolean isVoyager() {
        // Only the presence of the "voyager" key counts; its value is never read.
        return achievements != null && achievements.containsKey("voyager");
    }

    public String getUid() {
        return uid == null ? "" : uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        // TextUtils.isEmpty covers both null and "", so the caller never receives null.
        return TextUtils.isEmpty(username) ? "" : username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return TextUtils.isEmpty(email) ? "" : email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return TextUtils.isEmpty(firstName) ? "" : firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return TextUtils.isEmpty(lastName) ? "" : lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAvatarUrl() {
        // Uses the "normal" size and returns null when uid is null or empty; uid "42" gives
        // "<root>/users/42/avatar?type=normal".
        return !TextUtils.isEmpty(uid) ?
                String.format(Locale.ENGLISH,
                        "%s/users/%s/avatar?type=normal", SocialConstants.getRootUrl(), uid) : null;
    }

    public void setConnectionCount(int count) {
        connectionCount = count;
    }

    public int getConnectionCount() {
        return connectionCount;
    }

    public static final int SIZE_SMALL = 0;
    public static final int SIZE_NORMAL = 1;
    public static final int SIZE_LARGE = 2;

    /**
     * Indexed by the SIZE_ constants above: SIZE_SMALL 0 gives "small", SIZE_NORMAL 1 gives
     * "normal", SIZE_LARGE 2 gives "large".
     */
    private static final String[] sizes = {"small", "normal", "large"};

    /**
     * The size is reduced modulo 3 before indexing, so 4 selects "normal"; unlike the no-argument
     * instance form, this one formats whatever uid is passed.
     */
    public static String getAvatarUrl(String uid, int size) {
        return String.format(Locale.ENGLISH,
                "%s/users/%s/avatar?type=%s", SocialConstants.getRootUrl(),
                uid, sizes[size % sizes.length]);
    }

    /**
     * Same URL shape as the static form, built from this profile's uid.
     */
    public String getAvatarUrl(int size) {
        return String.format(Locale.ENGLISH,
                "%s/users/%s/avatar?type=%s", SocialConstants.getRootUrl(),
                uid, sizes[size % sizes.length]);
    }

    public void setOwnProfile(boolean ownProfile) {
        this.ownProfile = ownProfile;
    }

    public boolean isOwnProfile() {
        return ownProfile;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isFollower() {
        return isFollower;
    }

    public void setFollower(boolean follower) {
        isFollower = follower;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public void setFollowing(boolean following) {
        isFollowing = following;
    }

    public boolean isTopFriend() {
        return isTopFriend;
    }

    public void setTopFriend(boolean topFriend) {
        isTopFriend = topFriend;
    }

    public int getFollowersCount() {
        return followersCount;
    }

    public void setFollowersCount(int followersCount) {
        this.followersCount = followersCount;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public void setFollowingCount(int followingCount) {
        this.followingCount = followingCount;
    }

    public int getBuddiesCount() {
        return buddiesCount;
    }

    public void setBuddiesCount(int buddiesCount) {
        this.buddiesCount = buddiesCount;
    }

    public int getReferralsCount() {
        return referralsCount;
    }

    public void setReferralsCount(int referralsCount) {
        this.referralsCount = referralsCount;
    }

    public HashMap<String, String> getAchievements() {
        return achievements;
    }

    public void setAchievements(HashMap<String, String> achievements) {
        this.achievements = achievements;
    }

    public int[] getReactionsAmounts() {
        return reactionsAmounts;
    }

    public void setReactionsAmounts(int[] reactionsAmounts) {
        this.reactionsAmounts = reactionsAmounts;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(username);
        dest.writeString(email);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(description);
        dest.writeInt(connectionCount);
        dest.writeInt(followersCount);
        dest.writeInt(followingCount);
        dest.writeInt(buddiesCount);
        // Booleans go out as one byte each, 1 or 0, and are read back as true for any non-zero
        // byte.
        dest.writeByte((byte) (ownProfile ? 1 : 0));
        dest.writeByte((byte) (isFollower ? 1 : 0));
        dest.writeByte((byte) (isFollowing ? 1 : 0));
        dest.writeByte((byte) (isTopFriend ? 1 : 0));
        // The parcel carries the six strings, four counters, four flags and the reaction array, in
        // this order; ProfileItem(Parcel) must read the same sequence.
        dest.writeIntArray(reactionsAmounts);
    }

    protected ProfileItem(Parcel in) {
        uid = in.readString();
        username = in.readString();
        email = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        description = in.readString();
        connectionCount = in.readInt();
        followersCount = in.readInt();
        followingCount = in.readInt();
        buddiesCount = in.readInt();
        ownProfile = in.readByte() != 0;
        isFollower = in.readByte() != 0;
        isFollowing = in.readByte() != 0;
        isTopFriend = in.readByte() != 0;
        // readIntArray fills the array created by the field initializer, so the written array must
        // have the same EMOTIONS_TAGS.length entries.
        in.readIntArray(reactionsAmounts);
    }

    public static final Parcelable.Creator<ProfileItem> CREATOR = new Parcelable.Creator<ProfileItem>() {
        @Override
        public ProfileItem createFromParcel(Parcel in) {
            return new ProfileItem(in);
        }

        @Override
        public ProfileItem[] newArray(int size) {
            return new ProfileItem[size];
        }
    };
}
