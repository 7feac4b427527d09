/*
 * Holds the request keys, field and sort defaults, reaction tags and URL builders that the social
 * client uses to talk to its server. Every URL method starts from getRootUrl, which reads
 * Constants.rootUrl. Most of them then add fixed path segments with Uri.Builder and append query
 * parameters only when an argument carries a value: empty strings are skipped, page and skip are
 * sent when >= 0, and per_page and limit are sent when > 0. The EMOTION_ ints index EMOTIONS_TAGS,
 * and the static block keys the drawable maps through those same indexes, so the array order and
 * the constants must agree. One mutable static flag, mFilterAdult, is shared by the whole process
 * and copied into request headers by addFilter.
 */
package in.bravebex.social.data;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bravebex.common.utils.Constants;

import in.bravebex.social.R;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Only static members and no instance state, so callers use the class itself and never an object
 * of it.
 */
public final class SocialConstants {

    /**
     * Starts at 1, and as an AtomicInteger it lets several threads draw distinct values from one
     * shared counter without locking.
     */
    public static final AtomicInteger mNextId = new AtomicInteger(1);
    /**
     * EXTRA_ strings are keys for bundles and query parameters; the URL builders below use
     * EXTRA_FIELDS, EXTRA_SORT, EXTRA_FILTER, EXTRA_PAGE, EXTRA_PER_PAGE, EXTRA_SKIP, EXTRA_LIMIT,
     * EXTRA_INTERVAL, EXTRA_TYPE and EXTRA_FACEBOOK.
     */
    public static final String EXTRA_USERID = "userId";
    public static final String EXTRA_INCLUDE_NOT_SAFE = "includeNotSafe";
    public static final String EXTRA_EVENTID = "eventId";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_QUERY = "query";
    public static final String EXTRA_LIMIT = "limit";
    public static final String EXTRA_SKIP = "skip";
    public static final String EXTRA_SORT = "sort";
    public static final String EXTRA_INTERVAL = "interval";
    public static final String EXTRA_PROVIDERS = "providers";
    public static final String EXTRA_ALLOW_UNAUTHORIZED = "allowUnauthorized";
    public static final String EXTRA_SUCCESS_FOLLOW_RESPONSE = "followResponse";
    public static final String EXTRA_FACEBOOK = "facebook";
    public static final String EXTRA_TWITTER = "twitter";
    //social reaction tags
    public static final int EMOTION_LOL = 0;
    /**
     * Each EMOTION_ int is an index into EMOTIONS_TAGS, so WOW at 1 selects "wow", and the static
     * block uses the same indexes to key the drawable maps.
     */
    public static final int EMOTION_WOW = 1;
    public static final int EMOTION_LOVE = 2;
    public static final int EMOTION_SCARY = 3;
    public static final int EMOTION_CUTE = 4;
    public static final int EMOTION_WIN = 5;
    public static final int EMOTION_WTF = 6;
    /**
     * Index 7 exists only in EMOTIONS_TAGS, which has eight entries;
     * EMOTIONS_TAGS_WITHOUT_TRENDING has seven, so using this index there throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int EMOTION_TRENDING = 7;

    public static final String EXTRA_PAYLOADS = "payloads";
    public static final String EXTRA_REACTIONS = "reactions";
    public static final String EXTRA_TYPE = "type";
    /**
     * The key sent is "contacts", not "phones", so code reading the payload must look up
     * "contacts".
     */
    public static final String EXTRA_PHONES = "contacts";
    public static final String EXTRA_FIELDS = "fields";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_DECK = "deck";
    public static final String EXTRA_DECK_ID = "deckId";
    public static final String EXTRA_FILTER = "filter";
    public static final String EXTRA_RESOURCE = "resource";
    public static final String EXTRA_RESOURCEID = "resourceid";
    public static final String EXTRA_EMOJI = "emoji";
    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_FIRSTNAME = "firstname";
    public static final String EXTRA_LASTNAME = "lastname";
    public static final String EXTRA_PAGE = "page";
    /**
     * Its value per_page, with an underscore, is the query parameter name that every paged URL
     * builder below writes.
     */
    public static final String EXTRA_PER_PAGE = "per_page";
    public static final String EXTRA_FEEDV2 = "feedV2";
    public static final String EXTRA_TRENDING = "trending";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_RATING = "rating";
    public static final String EXTRA_FACEBOOK_TOKEN = "facebookToken";
    public static final String EXTRA_REMOVABLE_USER_DECKS = "removableDecks";
    public static final String EXTRA_USER_DECKS = "decks";
    /**
     * The key is "title", the same name that DEFAULT_PROFILE_FIELDS and DEFAULT_FRIENDS_FIELDS
     * request.
     */
    public static final String EXTRA_USER_DESCRIPTION = "title";
    public static final String EXTRA_CONNECTION_LIMIT = "connectionLimit";
    public static final String EXTRA_SOURCE = "source";
    public static final String EXTRA_URL = "url";
    public static final String REFERRER_USERID = "referrer_userid";
    /**
     * "me" is also hard-wired as a path segment in getUserRelationshipUrl, so that URL always
     * targets users/me.
     */
    public static final String DEFAULT_USERID = "me";
    /**
     * Resolves at compile time to "$me".
     */
    public static final String DOLLAR_DEFAULT_USERID = "$" + DEFAULT_USERID;
    /**
     * Comma-separated names passed as the fields query parameter; the URL builders send the string
     * as given and never split or check it.
     */
    public static final String DEFAULT_EVENTS_FIELDS = "type,payload,created_ts,creator,isRead,isFollowing,target";
    /**
     * The leading minus is part of the value sent as sort; DEFAULT_EVENTS_SORT and
     * DEFAULT_LOG_HISTORY_SORT alias this constant, so editing it changes all three.
     */
    public static final String DEFAULT_FEED_SORT = "-created";
    public static final String DEFAULT_EVENTS_SORT = DEFAULT_FEED_SORT;
    public static final String DEFAULT_DIVE_SORT = "-score";
    public static final String DEFAULT_SOURCES_SORT = "-referencesCount";
    public static final String DEFAULT_LOG_HISTORY_SORT = DEFAULT_FEED_SORT;
    public static final String DEFAULT_SOURCES_FIELDS = "title,description,url,iconUrl,rssUrl";
    public static final String DEFAULT_DECKS_SORT = "-referencesCount";
    public static final String DEFAULT_DECKS_FIELDS = "title,category,sources,owner,referencesCount";
    /**
     * A superset of DEFAULT_FIELDS that adds facebookToken, title, referralsCount and
     * achievements.
     */
    public static final String DEFAULT_PROFILE_FIELDS = "email,username,firstName,lastName,accessToken,facebookToken,connectionCount,title,referralsCount,achievements";
    public static final String DEFAULT_FIELDS = "email,username,firstName,lastName,accessToken,connectionCount";
    public static final String DEFAULT_FRIENDS_FIELDS = "email,username,firstName,lastName,connectionCount,title,isFollower,isFollowed,isTopFriend";
    /**
     * Built from three literals, each of the first two ending in a comma ("pubDate," and
     * "connections.firstName,"); dropping one of those commas would fuse two names, as in
     * "pubDatetype". Dotted names such as source.title ask for fields of a nested object.
     */
    public static final String DEFAULT_REACTED_RESOURCES_FIELDS = "icon,title,duration,metaTags,viewCount,reactionCount,created_ts,totalConnectionCount,details,count,myReaction,isBookmarkedByMe,ownerFacebookId,description,url,author,pubDate,"
            + "type,notSafe,source._id,source.title,source.iconUrl,source.type,source.notSafe,source.rssUrl,reaction.type,reaction.user,reaction.created,reaction.created_ts,connections.username,connections.firstName,"
            + "connections.lastName";
    public static final String DEFAULT_REACTED_RESOURCES_SORT = "-reaction.created";
    public static final String FACEBOOK_PUBLIC_SCOPE = "public";
    public static final String FACEBOOK_PRIVATE_SCOPE = "private";
    public static final String FACEBOOK_FRIENDS_SCOPE = "friends";
    public static final String FACEBOOK_DELETED_SCOPE = "deleted";
    public static final String FOLLOWERS_SCOPE = "Followers";
    public static final String FOLLOWED_SCOPE = "FollowedUsers";
    public static final String FRIENDS_SCOPE = "Friends";
    /**
     * "like" is not in EMOTIONS_TAGS or EMOTIONS_RESOURCES, so getEmotionResId("like") returns -1,
     * while the 16, 24 and 48 dp maps each do hold a "like" entry.
     */
    public static final String EMOTION_LIKE_TAG = "like";
    /**
     * Same value as RESOURCE_TYPE_ARTICLE; both are "text".
     */
    public static final String METATAG_ARTICLE = "text";
    public static final String SOURCE_ID_FEED = "feed";
    public static final String SOURCE_ID_TRENDING = "trending";
    public static final String RESOURCE_TYPE_ARTICLE = "text";
    public static final String RESOURCE_TYPE_VIDEO = "video";
    public static final String ERROR_ADD_PROVIDER_ACCOUNT_ALREADY_LINKED = "providers/another-account-already-linked";
    public static final String ERROR_ADD_PROVIDER_ACCOUNT_USED_BY_ANOTHER = "providers/account-used-by-another-user";
    public static final String ERROR_ADD_PROVIDER_PHONE_USED_BY_ANOTHER = "register/phone-used-by-another-user";
    /**
     * Header written by addFilter with "1" or "0".
     */
    public static final String HEADER_NO_ADULT = "X-No-Adult";
    public static final String HEADER_REQUEST_ID = "X-Request-Id";
    public static final String HEADER_RESPONSE_TIME = "X-Response-Time";
    public static final String HEADER_SERVER_TIME = "X-Current-Time";
    public static final String HEADER_TOTAL_COUNT = "X-Total-Count";
    /**
     * Order must match the EMOTION_ ints: position 7 holds EXTRA_TRENDING, the string "trending".
     */
    public static final String[] EMOTIONS_TAGS = new String[]{"lol", "wow", "love", "scary", "cute", "win", "wtf", EXTRA_TRENDING};
    /**
     * The first seven tags of EMOTIONS_TAGS in the same order, so indexes 0 to 6 give the same tag
     * in both arrays.
     */
    public static final String[] EMOTIONS_TAGS_WITHOUT_TRENDING = new String[]{"lol", "wow", "love", "scary", "cute", "win", "wtf"};
    /**
     * Maps each of the eight tags to its active drawable id, filled once in the static block; it
     * has no "like" entry.
     */
    public static final HashMap<String, Integer> EMOTIONS_RESOURCES = new HashMap<>();
    /**
     * Nine entries: the eight tags plus "like".
     */
    public static final HashMap<String, Integer> EMOTIONS_RESOURCES_16DP = new HashMap<>();
    public static final HashMap<String, Integer> EMOTIONS_RESOURCES_24DP = new HashMap<>();

    /**
     * Reads the shared static flag, so the result reflects the last setFilterAdult call or direct
     * write made anywhere in the process.
     */
    public static boolean isFilterAdult() {
        return mFilterAdult;
    }

    /**
     * Changes the flag for every later addFilter call in the process, not only for the caller's
     * requests.
     */
    public static void setFilterAdult(boolean mFilterAdult) {
        SocialConstants.mFilterAdult = mFilterAdult;
    }

    /**
     * Starts true, so headers carry "1" until something sets it false; being public, it can also
     * be written directly and not only through the setter.
     */
    public static boolean mFilterAdult = true;

    /**
     * Puts "1" when mFilterAdult is true and "0" otherwise under X-No-Adult, replacing any value
     * already stored under that key; a null header throws NullPointerException.
     */
    public static void addFilter(Bundle header){
        header.putString(HEADER_NO_ADULT,mFilterAdult?"1":"0");
    }

    /**
     * Must stay above the static block: Java runs static initializers in textual order and rejects
     * reading a field by its simple name before its declaration.
     */
    public static final HashMap<String, Integer> EMOTIONS_RESOURCES_48DP = new HashMap<>();

    static {
        // Runs once when the class is first initialized; keys come from EMOTIONS_TAGS[EMOTION_x],
        // so reordering the array or renumbering a constant pairs tags with the wrong drawables.
        EMOTIONS_RESOURCES.put(EMOTIONS_TAGS[EMOTION_LOL], R.drawable.lol_active);
        EMOTIONS_RESOURCES.put(EMOTIONS_TAGS[EMOTION_WOW], R.drawable.wow_active);
        EMOTIONS_RESOURCES.put(EMOTIONS_TAGS[EMOTION_LOVE], R.drawable.love_active);
        EMOTIONS_RESOURCES.put(EMOTIONS_TAGS[EMOTION_SCARY], R.drawable.scary_active);
        EMOTIONS_RESOURCES.put(EMOTIONS_TAGS[EMOTION_CUTE], R.drawable.cute_active);
        EMOTIONS_RESOURCES.put(EMOTIONS_TAGS[EMOTION_WIN], R.drawable.win_active);
        EMOTIONS_RESOURCES.put(EMOTIONS_TAGS[EMOTION_WTF], R.drawable.wtf_active);
        EMOTIONS_RESOURCES.put(EMOTIONS_TAGS[EMOTION_TRENDING], R.drawable.trending_active);

        EMOTIONS_RESOURCES_16DP.put(EMOTIONS_TAGS[EMOTION_LOL], R.drawable.emotion_lol_16dp);
        EMOTIONS_RESOURCES_16DP.put(EMOTIONS_TAGS[EMOTION_WOW], R.drawable.emotion_wow_16dp);
        EMOTIONS_RESOURCES_16DP.put(EMOTIONS_TAGS[EMOTION_LOVE], R.drawable.emotion_love_16dp);
        EMOTIONS_RESOURCES_16DP.put(EMOTIONS_TAGS[EMOTION_SCARY], R.drawable.emotion_scary_16dp);
        EMOTIONS_RESOURCES_16DP.put(EMOTIONS_TAGS[EMOTION_CUTE], R.drawable.emotion_cute_16dp);
        EMOTIONS_RESOURCES_16DP.put(EMOTIONS_TAGS[EMOTION_WIN], R.drawable.emotion_win_16dp);
        EMOTIONS_RESOURCES_16DP.put(EMOTIONS_TAGS[EMOTION_WTF], R.drawable.emotion_wtf_16dp);
        EMOTIONS_RESOURCES_16DP.put(EMOTIONS_TAGS[EMOTION_TRENDING], R.drawable.emotion_trending_16dp);
        // The literal "like" equals EMOTION_LIKE_TAG.
        EMOTIONS_RESOURCES_16DP.put("like", R.drawable.emotion_like_16dp);

        EMOTIONS_RESOURCES_24DP.put(EMOTIONS_TAGS[EMOTION_LOL], R.drawable.emotion_lol);
        EMOTIONS_RESOURCES_24DP.put(EMOTIONS_TAGS[EMOTION_WOW], R.drawable.emotion_wow);
        EMOTIONS_RESOURCES_24DP.put(EMOTIONS_TAGS[EMOTION_LOVE], R.drawable.emotion_love);
        EMOTIONS_RESOURCES_24DP.put(EMOTIONS_TAGS[EMOTION_SCARY], R.drawable.emotion_scary);
        EMOTIONS_RESOURCES_24DP.put(EMOTIONS_TAGS[EMOTION_CUTE], R.drawable.emotion_cute);
        EMOTIONS_RESOURCES_24DP.put(EMOTIONS_TAGS[EMOTION_WIN], R.drawable.emotion_win);
        EMOTIONS_RESOURCES_24DP.put(EMOTIONS_TAGS[EMOTION_WTF], R.drawable.emotion_wtf);
        EMOTIONS_RESOURCES_24DP.put(EMOTIONS_TAGS[EMOTION_TRENDING], R.drawable.emotion_trending);
        EMOTIONS_RESOURCES_24DP.put("like", R.drawable.emotion_like);

        EMOTIONS_RESOURCES_48DP.put(EMOTIONS_TAGS[EMOTION_LOL], R.drawable.emotion_lol_48dp);
        EMOTIONS_RESOURCES_48DP.put(EMOTIONS_TAGS[EMOTION_WOW], R.drawable.emotion_wow_48dp);
        EMOTIONS_RESOURCES_48DP.put(EMOTIONS_TAGS[EMOTION_LOVE], R.drawable.emotion_love_48dp);
        EMOTIONS_RESOURCES_48DP.put(EMOTIONS_TAGS[EMOTION_SCARY], R.drawable.emotion_scary_48dp);
        EMOTIONS_RESOURCES_48DP.put(EMOTIONS_TAGS[EMOTION_CUTE], R.drawable.emotion_cute_48dp);
        EMOTIONS_RESOURCES_48DP.put(EMOTIONS_TAGS[EMOTION_WIN], R.drawable.emotion_win_48dp);
        EMOTIONS_RESOURCES_48DP.put(EMOTIONS_TAGS[EMOTION_WTF], R.drawable.emotion_wtf_48dp);
        EMOTIONS_RESOURCES_48DP.put(EMOTIONS_TAGS[EMOTION_TRENDING], R.drawable.emotion_trending_48dp);
        EMOTIONS_RESOURCES_48DP.put("like", R.drawable.emotion_like_48dp);
    }

    public static final String EXTRA_SCOPE = "scope";
    /**
     * Selects the path in getEventsUrl: 0 gives events, 1 gives users/{id}/events, 2 gives
     * users/{id}/friend-events.
     */
    public static final int EVENTS_SCOPE_PUBLIC = 0;
    public static final int EVENTS_SCOPE_ME = 1;
    public static final int EVENTS_SCOPE_FRIEND = 2;
    public static final String VOYAGER_ACHIEVEMENT = "voyager";
    public static final String AUTH_URL = "/auth/facebook";
    public static final String AUTH_RESULT_URL = "/auth/result";
    public static final String CATEGORY_ALL = "all";
    public static final String CATEGORY_NEWS = "news";
    public static final String CATEGORY_SCIENCE_TECH = "science_tech";
    public static final String CATEGORY_VR = "vr";
    public static final String CATEGORY_TRAVEL = "travel";
    public static final String CATEGORY_POLITICS = "politics";
    public static final String CATEGORY_SPORTS = "sports";
    public static final String CATEGORY_ARTS_ENTERTAINMENTS = "arts_entertainment";
    public static final String CATEGORY_FOOD = "food";
    public static final String CATEGORY_HEALTH = "health";
    public static final String CATEGORY_BUSINESS = "business";
    public static final String CATEGORY_GAMING = "gaming";
    public static final String CATEGORY_HUMOR_MEMES = "humor_memes";
    public static final String CATEGORY_SOCIAL = "social";
    public static final String CATEGORY_LIFESTYLE = "lifestyle";
    public static final String CATEGORY_BEAUTY = "beauty";
    public static final String VALUE_FILTER_APPROVED = "approved";

    /**
     * Reads Constants.rootUrl on every call and keeps no copy, so each URL is built from the value
     * current at that moment.
     */
    public static String getRootUrl() {
        return Constants.rootUrl;
    }

    /**
     * Plain string concatenation, so unlike the builder overloads below it adds no query
     * parameters and encodes nothing.
     */
    public static String getAuthUrl() {
        return getRootUrl() + AUTH_URL;
    }

    /**
     * Delegates with fbTokenOnly false, so no fbtoken_only parameter is added.
     */
    public static String getAuthUrl(@Nullable String[] scopesAdditional) {
        return getAuthUrl(scopesAdditional, false);
    }

    /**
     * Builds root/auth/facebook and joins the non-empty scopes with commas; for {"email", "",
     * null, "user_friends"} the joined value is "email,user_friends", which appendQueryParameter
     * percent-encodes. A null array, or one whose entries are all null or empty, adds no
     * scope_additional parameter.
     */
    public static String getAuthUrl(@Nullable String[] scopesAdditional, boolean fbTokenOnly) {
        Uri.Builder builder = Uri.parse(getRootUrl()).buildUpon().appendPath("auth").appendPath(EXTRA_FACEBOOK);
        String scope_additional = "";
        if (scopesAdditional != null) {
            StringBuilder scopesBuiler = new StringBuilder();
            for (String string : scopesAdditional) {
                // TextUtils.isEmpty is true for both null and "", so null entries are skipped
                // rather than appended as "null".
                if (!TextUtils.isEmpty(string)) {
                    // A comma is written only before the second and later kept entries, so the
                    // result never starts or ends with one.
                    if (scopesBuiler.length() > 0) {
                        scopesBuiler.append(",");
                    }
                    scopesBuiler.append(string);
                }
            }
            scope_additional = scopesBuiler.toString();
        }
        if (!TextUtils.isEmpty(scope_additional)) {
            builder.appendQueryParameter("scope_additional", scope_additional);
        }
        // fbtoken_only is sent only as "true"; a false argument leaves it out instead of sending
        // "false".
        if (fbTokenOnly) {
            builder.appendQueryParameter("fbtoken_only", "true");
        }
        return builder.build().toString();
    }

    public static String getAuthResultUrl() {
        return getRootUrl() + AUTH_RESULT_URL;
    }

    /**
     * appendPath percent-encodes the segment, so a userId containing "/" stays a single path
     * segment.
     */
    public static String getUserUrl(String userId) {
        Uri.Builder builder = Uri.parse(getRootUrl()).buildUpon().appendPath("users").appendPath(userId);
        return builder.build().toString();
    }

    /**
     * The fields parameter is added only when fields is non-empty; otherwise this gives the same
     * URL as getUserUrl.
     */
    public static String getUserProfileUrl(String userId, String fields) {
        Uri.Builder builder = Uri.parse(getRootUrl()).buildUpon().appendPath("users").appendPath(userId);
        if (!TextUtils.isEmpty(fields)) {
            builder.appendQueryParameter(EXTRA_FIELDS, fields);
        }
        return builder.build().toString();
    }

    /**
     * The other user's id is the last segment under users/me/relationships; the signed-in user is
     * always "me".
     */
    public static String getUserRelationshipUrl(String userConnectionsId) {
        Uri.Builder builder = Uri.parse(getRootUrl()).buildUpon().appendPath("users").appendPath(DEFAULT_USERID).appendPath("relationships").appendPath(userConnectionsId);
        return builder.build().toString();
    }

    public static String getFollowUrl(String userId) {
        Uri.Builder builder = Uri.parse(getRootUrl()).buildUpon().appendPath("users").appendPath(userId).appendPath("follow");
        return builder.build().toString();
    }

    /**
     * Builds root/users/{userId}/top-friend.
     */
    public static String getMarkTopFirendUrl(String userId) {
        Uri.Builder builder = Uri.parse(getRootUrl()).buildUpon().appendPath("users").appendPath(userId).appendPath("top-friend");
        return builder.build().toString();
    }

    /**
     * Returns the shared static arrays themselves, not copies, so a caller writing into the result
     * changes the tags seen by all other code.
     */
    public static String[] getEmotionsTags(boolean withTrending) {
        return withTrending ? EMOTIONS_TAGS : EMOTIONS_TAGS_WITHOUT_TRENDING;
    }

    /**
     * Parameters are appended in the order fields, sort, filter, page, per_page; ("me",
     * "-created", null, null, 0, 20) gives root/users/me/friends?sort=-created&page=0&per_page=20.
     * Page 0 is sent, so pass a negative page to omit it.
     */
    public static String getFriendsUrl(String userId, String sort, String fields, String filter, int page, int perPage) {
        Uri.Builder builder = Uri.parse(getRootUrl()).buildUpon().appendPath("users").appendPath(userId).appendPath("friends");
        if (!TextUtils.isEmpty(fields)) {
            builder.appendQueryParameter(EXTRA_FIELDS, fields);
        }
        if (!TextUtils.isEmpty(sort)) {
            builder.appendQueryParameter(EXTRA_SORT, sort);
        }
        if (!TextUtils.isEmpty(filter)) {
            builder.appendQueryParameter(EXTRA_FILTER, filter);
        }
        if (page >= 0) {
            builder.appendQueryParameter(EXTRA_PAGE, String.valueOf(page));
        }
        if (perPage > 0) {
            builder.appendQueryParameter(EXTRA_PER_PAGE, String.valueOf(perPage));
        }
        return builder.build().toString();
    }

    /**
     * With EVENTS_SCOPE_PUBLIC the userId is ignored; any scope other than 0, 1 or 2 adds no path,
     * leaving the query parameters on the bare root URL.
     */
    public static String getEventsUrl(String userId, String sort, String fields, String filter, int page, int perPage, int scope) {
        Uri.Builder builder = Uri.parse(getRootUrl()).buildUpon();
        switch (scope) {
            case EVENTS_SCOPE_PUBLIC:
                builder.appendPath("events");
                break;
            case EVENTS_SCOPE_ME:
                builder.appendPath("users").appendPath(userId).appendPath("events");
                break;
            case EVENTS_SCOPE_FRIEND:
                builder.appendPath("users").appendPath(userId).appendPath("friend-events");
                break;
            default:
                break;
        }

        if (!TextUtils.isEmpty(fields)) {
            builder.appendQueryParameter(EXTRA_FIELDS, fields);
        }
        if (!TextUtils.isEmpty(sort)) {
            builder.appendQueryParameter(EXTRA_SORT, sort);
        }
        if (!TextUtils.isEmpty(filter)) {
            builder.appendQueryParameter(EXTRA_FILTER, filter);
        }
        if (page >= 0) {
            builder.appendQueryParameter(EXTRA_PAGE, String.valueOf(page));
        }
        if (perPage > 0) {
            builder.appendQueryParameter(EXTRA_PER_PAGE, String.valueOf(perPage));
        }
        return builder.build().toString();
    }

    /**
     * Builds root/resources/{resource}/summary with the same optional fields, sort, filter, page
     * and per_page rules as getFriendsUrl.
     */
    public static String getResourcesSummaryUrl(String resource, String sort, String fields, String filter, int page, int per_page) {
        Uri.Builder builder = Uri.parse(getRootUrl()).buildUpon().appendPath("resources").appendPath(resource).appendPath("summary");
        if (!TextUtils.isEmpty(fields)) {
            builder.appendQueryParameter(EXTRA_FIELDS, fields);
        }
        if (!TextUtils.isEmpty(sort)) {
            builder.appendQueryParameter(EXTRA_SORT, sort);
        }
        if (!TextUtils.isEmpty(filter)) {
            builder.appendQueryParameter(EXTRA_FILTER, filter);
        }
        if (page >= 0) {
            builder.appendQueryParameter(EXTRA_PAGE, String.valueOf(page));
        }
        if (per_page > 0) {
            builder.appendQueryParameter(EXTRA_PER_PAGE, String.valueOf(per_page));
        }
        return builder.build().toString();
    }

    /**
     * The literal segment "type" comes from EXTRA_TYPE, giving
     * root/resources/{resource}/type/{type}.
     */
    public static String getResourcesActionUrl(String resource, String type) {
        Uri.Builder builder = Uri.parse(getRootUrl()).buildUpon().appendPath("resources").appendPath(resource).appendPath(EXTRA_TYPE).appendPath(type);
        return builder.build().toString();
    }

    /**
     * The emptiness check runs before trim, so a whitespace-only query passes it and is sent as an
     * empty q.
     */
    public static String getResourcesUrl(String sort, String fields, String filter, int page, int per_page, String query) {
        Uri.Builder builder = Uri.parse(getRootUrl()).buildUpon().appendPath("resources");
        if (!TextUtils.isEmpty(query)) {
            builder.appendQueryParameter("q", query.trim());
        }
        if (!TextUtils.isEmpty(fields)) {
            builder.appendQueryParameter(EXTRA_FIELDS, fields);
        }
        if (!TextUtils.isEmpty(sort)) {
            builder.appendQueryParameter(EXTRA_SORT, sort);
        }
        if (!TextUtils.isEmpty(filter)) {
            builder.appendQueryParameter(EXTRA_FILTER, filter);
        }
        if (page >= 0) {
            builder.appendQueryParameter(EXTRA_PAGE, String.valueOf(page));
        }
        if (per_page > 0) {
            builder.appendQueryParameter(EXTRA_PER_PAGE, String.valueOf(per_page));
        }
        return builder.build().toString();
    }

    /**
     * Unlike getResourcesActionUrl, this has no "type" segment: root/resources/{resource}/{type}.
     */
    public static String getSendResourceUrl(String resource, String type) {
        Uri.Builder builder = Uri.parse(getRootUrl()).buildUpon().appendPath("resources").appendPath(resource).appendPath(type);
        return builder.build().toString();
    }

    /**
     * Supports both page-style and offset-style paging at once; skip 0 is sent but limit 0 is
     * omitted, so pass negatives to leave both out. For example, skip 10 and limit 5 append
     * skip=10&limit=5 after any page parameters.
     */
    public static String getSpecialResourcesUrl(String user, String resource, String sort, String fields, String filter, int page, int per_page, String query, int skip, int limit) {
        Uri.Builder builder = Uri.parse(getRootUrl()).buildUpon().appendPath("resources").appendPath(user).appendPath(resource);
        if (!TextUtils.isEmpty(query)) {
            builder.appendQueryParameter("q", query.trim());
        }
        if (!TextUtils.isEmpty(fields)) {
            builder.appendQueryParameter(EXTRA_FIELDS, fields);
        }
        if (!TextUtils.isEmpty(sort)) {
            builder.appendQueryParameter(EXTRA_SORT, sort);
        }
        if (!TextUtils.isEmpty(filter)) {
            builder.appendQueryParameter(EXTRA_FILTER, filter);
        }
        if (page >= 0) {
            builder.appendQueryParameter(EXTRA_PAGE, String.valueOf(page));
        }
        if (per_page > 0) {
            builder.appendQueryParameter(EXTRA_PER_PAGE, String.valueOf(per_page));
        }
        if (skip >= 0) {
            builder.appendQueryParameter(EXTRA_SKIP, String.valueOf(skip));
        }
        if (limit > 0) {
            builder.appendQueryParameter(EXTRA_LIMIT, String.valueOf(limit));
        }
        return builder.build().toString();
    }

    /**
     * Takes no sort; interval is always appended, even when it is 0 or negative, unlike the
     * optional parameters before it.
     */
    public static String getCommentsTimelineUrl(String resource, String fields, String filter, int page, int per_page, int interval) {
        Uri.Builder builder = Uri.parse(getRootUrl()).buildUpon().appendPath("resources").appendPath(resource).appendPath("comments").appendPath("timeline");
        if (!TextUtils.isEmpty(fields)) {
            builder.appendQueryParameter(EXTRA_FIELDS, fields);
        }
        if (!TextUtils.isEmpty(filter)) {
            builder.appendQueryParameter(EXTRA_FILTER, filter);
        }
        if (page >= 0) {
            builder.appendQueryParameter(EXTRA_PAGE, String.valueOf(page));
        }
        if (per_page > 0) {
            builder.appendQueryParameter(EXTRA_PER_PAGE, String.valueOf(per_page));
        }
        builder.appendQueryParameter(EXTRA_INTERVAL, String.valueOf(interval));
        return builder.build().toString();
    }

    /**
     * Builds root/reactions with the same optional-parameter rules as getFriendsUrl.
     */
    public static String getReactionsUrl(String sort, String fields, String filter, int page, int per_page) {
        Uri.Builder builder = Uri.parse(getRootUrl()).buildUpon().appendPath("reactions");
        if (!TextUtils.isEmpty(fields)) {
            builder.appendQueryParameter(EXTRA_FIELDS, fields);
        }
        if (!TextUtils.isEmpty(sort)) {
            builder.appendQueryParameter(EXTRA_SORT, sort);
        }
        if (!TextUtils.isEmpty(filter)) {
            builder.appendQueryParameter(EXTRA_FILTER, filter);
        }
        if (page >= 0) {
            builder.appendQueryParameter(EXTRA_PAGE, String.valueOf(page));
        }
        if (per_page > 0) {
            builder.appendQueryParameter(EXTRA_PER_PAGE, String.valueOf(per_page));
        }
        return builder.build().toString();
    }

    /**
     * Fixed path root/feedbacks/application with no parameters.
     */
    public static String getFeedbackUrl() {
        return Uri.parse(getRootUrl()).buildUpon().appendPath("feedbacks").appendPath("application").build().toString();
    }

    /**
     * Looks only in EMOTIONS_RESOURCES, the active set, so an unknown tag or "like" gives -1. The
     * annotation is not checked here, and HashMap.get(null) returns null, so a null emotion also
     * yields -1.
     */
    public static int getEmotionResId(@NotNull String emotion) {
        Integer res = SocialConstants.EMOTIONS_RESOURCES.get(emotion);
        return res != null ? res.intValue() : -1;
    }
}
