/*
 * Converts between tagged resource strings of the form "source:uid" and their parts, finds
 * YouTube, Youku and Vimeo video ids inside URLs, and builds page URLs from a tagged string.
 * encodeResource writes the tag and getSource, getUid and getType read it back, all splitting at
 * the first colon. getProviderUrl chains getUid, getSource and getType. fetchSchemeIdFromUrl runs
 * the three patterns and hands the first id it finds to encodeResource. Every member is static and
 * the class keeps no mutable state.
 */
package in.bravebex.social.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bravebex.common.utils.HLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SocialResources {
    private static final String TAG = SocialResources.class.getSimpleName();
    /**
     * Type codes correspond one-to-one to the source names written by encodeResource and returned
     * by getTypeById; getType maps a name back to its code, and TYPE_UNKNOWN is the result for
     * anything unrecognised.
     */
    public static final int TYPE_YOUTUBE = 0;
    public static final int TYPE_YOUKU = 1;
    public static final int TYPE_FACEBOOK = 2;
    public static final int TYPE_VIMEO = 3;
    public static final int TYPE_ARTICLE = 4;

    public static final int TYPE_UNKNOWN = -1;

    private static final Pattern YOUKU_PATTERN = Pattern.compile(
            "(?:http(?:s)?://)(?:[\\w]{1,10}.)?youku\\.com/(?:player.php/sid/|[\\w]{1,7}/id_)([\\w=-]+)(?:[/.])",
            Pattern.CASE_INSENSITIVE
                    | Pattern.MULTILINE
                    | Pattern.DOTALL);

    private static final Pattern YOUTUBE_PATTERN = Pattern.compile(
            "(?:.+?)?(?:/v/|watch/|\\?v=|&v=|youtu\\.be/|/v=|^youtu\\.be/)([a-zA-Z0-9_-]{11})+",
            Pattern.CASE_INSENSITIVE
                    | Pattern.MULTILINE
                    | Pattern.DOTALL);

    private static final Pattern VIMEO_PATTERN = Pattern.compile(
            "(?:(?:[\\w]{1,9}\\.|)vimeo\\.com(?:/[\\w]{1,9}|)/)([0-9]+)",
            Pattern.CASE_INSENSITIVE
                    | Pattern.MULTILINE
                    | Pattern.DOTALL);

    /**
     * Builds "name:uid" and URL-decodes the whole string, so escapes in uid are resolved; for
     * example, TYPE_VIMEO with "12%2F3" gives "vimeo:12/3". A null uid is formatted as the text
     * "null", and an unmatched type gets the "unknown" prefix. URLDecoder throws
     * IllegalArgumentException on a malformed escape such as a lone '%', and that exception is not
     * caught here.
     */
    public static String encodeResource(int type, String uid) {
        switch (type) {
            case TYPE_YOUTUBE:
                return urlDecode(String.format(Locale.ENGLISH, "youtube:%s", uid));
            case TYPE_YOUKU:
                return urlDecode(String.format(Locale.ENGLISH, "youku:%s", uid));
            case TYPE_FACEBOOK:
                return urlDecode(String.format(Locale.ENGLISH, "facebook:%s", uid));
            case TYPE_VIMEO:
                return urlDecode(String.format(Locale.ENGLISH, "vimeo:%s", uid));
            case TYPE_ARTICLE:
                return urlDecode(String.format(Locale.ENGLISH, "article:%s", uid));
            default:
                return urlDecode(String.format(Locale.ENGLISH, "unknown:%s", uid));
        }
    }

    /**
     * This URL-decodes: "%3A" becomes ":" and "+" becomes a space. Null or empty
     * input gives "". Returns null if UTF-8 is reported as unsupported.
     */
    public static String urlDecode(String uri) {
        String uriString = null;

        try {
            if (TextUtils.isEmpty(uri)) {
                uriString = "";
            } else {
                uriString = URLDecoder.decode(uri, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        return uriString;
    }

    /**
     * Takes the text before the first colon and classifies it by prefix, so both "vimeo:42" and a
     * bare "vimeo" give TYPE_VIMEO. The match is case-sensitive, so "YouTube:x" is unknown. A
     * colon at index 0 leaves the string whole, which makes ":youtube" unknown too.
     */
    public static int getType(String uri) {
        if (!TextUtils.isEmpty(uri)) {
            int pos = uri.indexOf(':');
            if (pos > 0) {
                uri = uri.substring(0, pos);
            }
            if (uri.startsWith("youtube")) {
                return TYPE_YOUTUBE;
            }
            if (uri.startsWith("youku")) {
                return TYPE_YOUKU;
            }
            if (uri.startsWith("facebook")) {
                return TYPE_FACEBOOK;
            }
            if (uri.startsWith("vimeo")) {
                return TYPE_VIMEO;
            }
            if (uri.startsWith("article")) {
                return TYPE_ARTICLE;
            }
        }
        return TYPE_UNKNOWN;
    }

    public static String getProviderUrl(String uri, String socialUserId) {
        String id = getUid(uri);
        String type = getSource(uri);
        String href = "";
        // getUid and getSource apply the same colon check, so these two values are either both
        // null or both set.
        if (id != null && type != null) {
            switch (getType(type)) {

                case TYPE_VIMEO:
                    href = String.format("https://player.vimeo.com/video/%s", id);
                    break;
                case TYPE_YOUTUBE:
                    href = String.format("http://www.youtube.com/watch?v=%s", id);
                    break;
                case TYPE_FACEBOOK:
                    href = String.format("http://www.facebook.com/%s/videos/%s", socialUserId, id);
                    break;

                case TYPE_YOUKU:
                    href = String.format("http://v.youku.com/v_show/id_%s", id);
                    break;
            }
        }
        return href;
    }

    /**
     * Gives the same names that encodeResource writes as prefixes. The "unknown" fallback gets
     * TYPE_UNKNOWN back from getType, because it starts with no known prefix.
     */
    public static String getTypeById(int type) {
        switch (type) {
            case TYPE_YOUTUBE:
                return "youtube";

            case TYPE_YOUKU:
                return "youku";

            case TYPE_FACEBOOK:
                return "facebook";

            case TYPE_VIMEO:
                return "vimeo";


            case TYPE_ARTICLE:
                return "article";

            default:
                return "unknown";
        }
    }

    /**
     * Returns everything after the first colon, so later colons stay inside the id, and "youtube:"
     * gives "". The result is null for null or empty input, for input with no colon, and when the
     * colon is at index 0.
     */
    public static String getUid(String uri) {
        if (!TextUtils.isEmpty(uri)) {
            int pos = uri.indexOf(':');
            if (pos > 0) {
                return uri.substring(pos + 1);
            }
        }
        return null;
    }

    /**
     * Returns the text before the first colon. It gives null under exactly the same conditions as
     * getUid, so the two methods always agree on whether a string is tagged.
     */
    public static String getSource(String uri) {
        if (!TextUtils.isEmpty(uri)) {
            int pos = uri.indexOf(':');
            if (pos > 0) {
                return uri.substring(0, pos);
            }
        }
        return null;
    }

    @Nullable
    public static String fetchSchemeIdFromUrl(@NonNull final String url) {
        try {
            final Matcher m = YOUTUBE_PATTERN.matcher(url);

            if (m.find()) {
                final String tokenValue = m.group(1);
                if (!TextUtils.isEmpty(tokenValue) && tokenValue.length() > 2) {
                    return encodeResource(TYPE_YOUTUBE, tokenValue);
                }
            }
        } catch (Exception ex) {
            HLog.e(TAG, ex);
        }

        try {
            final Matcher m = YOUKU_PATTERN.matcher(url);

            if (m.find()) {
                final String tokenValue = m.group(1);
                if (!TextUtils.isEmpty(tokenValue) && tokenValue.length() > 2) {
                    return encodeResource(TYPE_YOUKU, tokenValue);
                }
            }
        } catch (Exception ex) {
            HLog.e(TAG, ex);
        }

        try {
            final Matcher m = VIMEO_PATTERN.matcher(url);

            if (m.find()) {
                final String tokenValue = m.group(1);
                if (!TextUtils.isEmpty(tokenValue) && tokenValue.length() > 2) {
                    return encodeResource(TYPE_VIMEO, tokenValue);
                }
            }
        } catch (Exception ex) {
            HLog.e(TAG, ex);
        }

        return null;
    }
}
