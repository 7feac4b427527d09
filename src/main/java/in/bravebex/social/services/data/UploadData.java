/*
 * Holds the description of an item to upload. Resource id, title and icon are fixed at
 * construction, while duration, meta tags, owner id and scope are filled in only by the
 * constructors that take them. It also maps scope names to the short strings returned by
 * getBravebexScope.
 */
package in.bravebex.social.services.data;

import android.text.TextUtils;

import com.bravebex.common.utils.HLog;

import java.util.ArrayList;

public class UploadData {

    private final String resourceId;
    private final String title;
    private final String icon;
    /**
     * Stays 0, and meta tags, owner id and scope stay null, when the constructor used does not
     * take them.
     */
    private int duration;
    private ArrayList<String> metaTags;
    private String ownerId;
    private String scope;

    public UploadData(final String resourceId, String title, final String icon) {
        this.resourceId = resourceId;
        this.title = title;
        this.icon = icon;
    }

    public UploadData(final String resourceId, final String title, final String icon, final String ownerId) {
        this(resourceId, title, icon);
        this.ownerId = ownerId;
    }

    public UploadData(final String resourceId, final String title, final String icon, final String ownerId, final String scope) {
        this(resourceId, title, icon, ownerId);
        this.scope = scope;
    }

    public UploadData(final String resourceId, final String title, final String icon, String ownerId, final String scope, int duration, final ArrayList<String> metaTags) {
        this(resourceId, title, icon, ownerId, scope);
        this.duration = duration;
        this.metaTags = metaTags;
    }

    /**
     * Chains through the five-argument constructor with a null owner and scope, so only duration
     * and tags are added on top of the three fixed values.
     */
    public UploadData(final String resourceId, final String title, final String icon, int duration, final ArrayList<String> metaTags) {
        this(resourceId, title, icon, null, null);
        this.duration = duration;
        this.metaTags = metaTags;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public int getDuration() {
        return duration;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getScope() {
        return scope;
    }

    /**
     * Returns the very list given to the constructor, not a copy, so changes made through either
     * reference are seen by both.
     */
    public ArrayList<String> getMetaTags() {
        return metaTags;
    }

    /**
     * Maps EVERYONE to public, ALL_FRIENDS to friends and SELF to private. Null, empty or any
     * other name falls through to the log call and returns null, so an unknown name is also logged
     * as empty. The isEmpty check keeps null away from the string switch, which would throw on it.
     */
    public static String getBravebexScope(String scope) {
        if (!TextUtils.isEmpty(scope)) {
            switch (scope) {
                case "EVERYONE":
                    return "public";

                case "ALL_FRIENDS":
                    return "friends";

                case "SELF":
                    return "private";
            }
        }

        HLog.d("scope is empty");
        return null;
    }
}
