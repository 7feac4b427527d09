/*
 * Base for bridges backed by the app's own server: it implements the resource-list and
 * composited-list requests and leaves the rest, plus a provider search, to subclasses. Both
 * requests run on the shared executor and post LOADING. Each fetches a JSON array from a URL built
 * under SocialConstants.getRootUrl, parses it into RemoteVideoItemDescription objects and posts
 * LOADED or FAILED with the same bundle. The composited request tops up a short or failed server
 * result with getVideoByProvider and merges the two lists up to a limit. On success the count is
 * written into the bundle under "count" as well as into the event.
 */
package com.bravebex.remote.services.bridges;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.bravebex.common.utils.HLog;
import com.bravebex.remote.events.RemoteVideoListStateChangedEvent;
import com.bravebex.remote.services.data.RemoteVideoItemDescription;
import com.bravebex.social.services.parsers.SourceModelParser;

import de.greenrobot.event.EventBus;

import in.bravebex.social.data.SocialConstants;
import in.bravebex.social.model.CommentModel;
import in.bravebex.social.model.ProfileItem;
import in.bravebex.social.services.network.QueryResult;
import in.bravebex.social.services.network.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServerApiBridge implements IRemoteVideoSourceApiBridge {
    private static final String logTag = ServerApiBridge.class.getSimpleName();

    protected EventBus eventBus;
    protected ExecutorService threadExecutor;

    public ServerApiBridge(EventBus eventBus, ExecutorService threadExecutor) {
        this.eventBus = eventBus;
        this.threadExecutor = threadExecutor;
    }

    // event states: 0 = loading, 1 = success, 2 = failure
    @Override
    public void requestResourcesVideolist(final Bundle bundle) {
        // Runs on the executor; when the bridge has been dismissed the task is dropped and no
        // event is posted.
        executeOnThread(new Runnable() {
            @Override
            public void run() {
                // Set by RemoteVideoApiService from the last authentication; without it the
                // request goes out with no Authorization header.
                String token = bundle.getString("token", null);

                // -1 marks an absent value: per_page is sent only when positive, and page whenever
                // it is zero or more, so page 0 is a valid request.
                int perPage = bundle.getInt("per_page", -1);
                int page = bundle.getInt("page", -1);
                // A missing sort defaults to "-score"; a caller can suppress the parameter only by
                // putting an empty string.
                String sort = bundle.getString("sort", "-score");
                String filter = bundle.getString("filter");
                String fields = bundle.getString("fields");
                // getInt returns 0 when the key is missing, so connectionLimit is sent only when a
                // positive value was supplied.
                int chunkSize = bundle.getInt("connectionLimit");
                String query = bundle.getString("query");

                String reactions = bundle.getString("reactions");
                // Tri-state flag: -1 when "trending" is absent and the parameter is omitted,
                // otherwise 1 or 0, sent as "true" or "false"; for example putBoolean("trending",
                // false) gives 0 and trending=false.
                int trending = bundle.containsKey("trending") ? (bundle.getBoolean("trending") ? 1 : 0) : -1;
                eventBus.post(new RemoteVideoListStateChangedEvent(RemoteVideoListStateChangedEvent.STATUS_LOADING, bundle));
                List<RemoteVideoItemDescription> loadedItems = null;
                // count stays -1 unless the response carries data, so failed fetches report -1.
                int count = -1;
                try {
                    Bundle headers = new Bundle(2);
                    headers.putString("Content-type", "application/json");
                    if (!TextUtils.isEmpty(token)) {
                        headers.putString("Authorization", "Bearer " + token);
                    }
                    // Builds root/dive with each optional parameter appended only when set; for
                    // example per_page 20, page 0 and the default sort give
                    // dive?per_page=20&page=0&sort=-score.
                    Uri.Builder ub = Uri.parse(SocialConstants.getRootUrl())
                            .buildUpon()
                            .appendPath("dive");

                    if (perPage > 0) {
                        ub.appendQueryParameter("per_page", String.valueOf(perPage));
                    }
                    if (page >= 0) {
                        ub.appendQueryParameter("page", String.valueOf(page));
                    }
                    if (!TextUtils.isEmpty(sort)) {
                        ub.appendQueryParameter("sort", sort);
                    }
                    if (!TextUtils.isEmpty(filter)) {
                        ub.appendQueryParameter("filter", filter);
                    }
                    if (!TextUtils.isEmpty(fields)) {
                        ub.appendQueryParameter("fields", fields);
                    }
                    if (chunkSize > 0) {
                        ub.appendQueryParameter("connectionLimit", String.valueOf(chunkSize));
                    }
                    if (!TextUtils.isEmpty(reactions)) {
                        ub.appendQueryParameter("reactions", reactions);
                    }
                    if (trending >= 0) {
                        ub.appendQueryParameter("trending", String.valueOf(trending == 1));
                    }
                    if (!TextUtils.isEmpty(query)) {
                        ub.appendQueryParameter("q", query);
                    }

                    QueryResult data = Tools.fetchData(
                            ub.build().toString(), null, headers);

                    if (data != null && !TextUtils.isEmpty(data.data)) {
                        // The total comes from the X-Total-Count response header; if its value is
                        // not a number, Integer.valueOf throws, the catch logs it and the result
                        // is FAILED with count still -1.
                        count = Integer.valueOf(data.getHeaderValue("X-Total-Count"));
                        bundle.putInt("count", Integer.valueOf(data.getHeaderValue("X-Total-Count")));
                        // parseVideoList returns null only when the body is not a JSON array,
                        // which also ends as FAILED; an array with no valid items gives an empty
                        // list and LOADED.
                        loadedItems = parseVideoList(data.data);
                    } else {
                        count = -1;
                        loadedItems = null;
                    }
                } catch (Exception e) {
                    HLog.e(logTag, e);
                    loadedItems = null;
                }
                eventBus.post(new RemoteVideoListStateChangedEvent(loadedItems != null ?
                                                        RemoteVideoListStateChangedEvent.STATUS_LOADED :
                                                        RemoteVideoListStateChangedEvent.STATUS_FAILED,
                                                        bundle, loadedItems, count));
            }
        });
    }

    @Override
    public void requestCompositedVideolist(final Bundle bundle) {
        // Same liveness check as executeOnThread, written inline; a dismissed bridge drops the
        // request without posting.
        if  (threadExecutor == null || threadExecutor.isShutdown() || threadExecutor.isTerminated())
            return;

        threadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<RemoteVideoItemDescription> loadedItems;
                String query = bundle.getString("query");

                // The query is required here; without it FAILED is posted and no LOADING precedes
                // it.
                if (TextUtils.isEmpty(query)) {
                    eventBus.post(new RemoteVideoListStateChangedEvent(RemoteVideoListStateChangedEvent.STATUS_FAILED, bundle));
                    return;
                }

                final int perPage = bundle.getInt("per_page", -1);
                String sort = bundle.getString("sort", "-score");
                int type = bundle.getInt("type", -1);
                String filter = bundle.getString("filter");
                String fields = bundle.getString("fields");
                String isolationTag = bundle.getString("tag");
                // Target size for the merged list: per_page when positive, else 100.
                int total = perPage > 0 ? perPage : 100;

                eventBus.post(new RemoteVideoListStateChangedEvent(RemoteVideoListStateChangedEvent.STATUS_LOADING, bundle));

                try {
                    // Queries root/resources with no headers, so unlike the dive request no bearer
                    // token is sent and no page is requested.
                    Uri.Builder builder = Uri.parse(SocialConstants.getRootUrl()).buildUpon()
                            .appendPath("resources");

                    if (perPage > 0) {
                        builder.appendQueryParameter("per_page", String.valueOf(perPage));
                    }
                    if (!TextUtils.isEmpty(sort)) {
                        builder.appendQueryParameter("sort", sort);
                    }
                    if (!TextUtils.isEmpty(filter)) {
                        builder.appendQueryParameter("filter", filter);
                    }
                    if (!TextUtils.isEmpty(fields)) {
                        builder.appendQueryParameter("fields", fields);
                    }
                    if (!TextUtils.isEmpty(query)) {
                        builder.appendQueryParameter("q", query);
                    }

                    QueryResult result = Tools.fetchData(builder.build().toString(), null, null);

                    // A null result or empty body leaves loadedItems null, which the next step
                    // treats like a short list.
                    loadedItems = (result != null && !TextUtils.isEmpty(result.data)) ?
                            parseVideoList(result.data): null;

                } catch (Exception e) {
                    HLog.e(logTag, e);
                    loadedItems = null;
                }

                // Safe search is on unless the bundle sets "IsSafeSearch" to false.
                boolean isSafeSearch = bundle.getBoolean("IsSafeSearch", true);
                // The provider is asked for the full total whenever the server failed or came up
                // short; for example per_page 20 and 12 server items fetch up to 20 provider
                // items, and the merge trims the combined list back to 20.
                if (loadedItems == null || loadedItems.size() < total) {
                    List<RemoteVideoItemDescription> otherLoadedVideos = getVideoByProvider(query, total, type, isolationTag, isSafeSearch);
                    loadedItems = mergeVideoLists(loadedItems, otherLoadedVideos, total);
                }

                // The reported count is the merged list size, not a server total; only when both
                // lists were null are count 0 and FAILED posted.
                if (loadedItems != null) {
                    int count = loadedItems.size();
                    bundle.putInt("count", count);
                    eventBus.post(new RemoteVideoListStateChangedEvent(RemoteVideoListStateChangedEvent.STATUS_LOADED, bundle,
                        loadedItems, count));
                } else {
                    bundle.putInt("count", 0);
                    eventBus.post(new RemoteVideoListStateChangedEvent(RemoteVideoListStateChangedEvent.STATUS_FAILED, bundle));
                }
            }
        });
    }

    /**
     * Turns a JSON array body into items; each element is parsed on its own, and an exception for
     * one element logs and drops just that element, so the result can be shorter than the array.
     */
    private List<RemoteVideoItemDescription> parseVideoList(String data) {
        JSONArray videos = null;
        List<RemoteVideoItemDescription> loadedItems = null;
        try {
            // If the body is not a JSON array this throws before the list exists, and the method
            // returns null.
            videos = new JSONArray(data);
            loadedItems = new ArrayList<RemoteVideoItemDescription>();

            for (int i = 0, count = videos.length(); i < count; i++) {
                try {
                    JSONObject jsonObject = videos.getJSONObject(i);
                    RemoteVideoItemDescription item = new RemoteVideoItemDescription();
                    item.setIcon(jsonObject.optString("icon"));
                    item.setTitle(jsonObject.optString("title"));
                    // _id is mandatory; getString throws when it is missing and the element is
                    // skipped.
                    item.setSchemeId(jsonObject.getString("_id"));
                    item.setViewCount(jsonObject.optInt("viewCount", 0));
                    item.setCommentCount(jsonObject.optInt("commentCount", 0));
                    item.setReactionCount(jsonObject.optInt("reactionCount", 0));
                    item.setMyReaction(jsonObject.optString("myReaction", ""));
                    // created_ts is in seconds and is converted to milliseconds; a missing value
                    // gives 0.
                    item.setCreated(jsonObject.optLong("created_ts") * 1000);
                    item.setOwnerFacebookId(jsonObject.optString("ownerFacebookId", null));
                    item.setDescription(jsonObject.optString("description", ""));
                    item.setDuration(jsonObject.optLong("duration", 0));
                    item.setBookmarkedByMe(jsonObject.optBoolean("isBookmarkedByMe", false));
                    item.setPayloads(Tools.fromJson(jsonObject, null));

                    List<CommentModel> comments = new ArrayList<CommentModel>();
                    JSONObject jcomment = jsonObject.optJSONObject("lastComment");
                    JSONObject jsource = jsonObject.optJSONObject("source");

                    if (jsource != null) {
                        try {
                            item.setSource(SourceModelParser.INSTANCE.parseSource(jsource));
                        } catch (JSONException ex) {
                            // the source is optional
                        }
                    }

                    if (jcomment != null) {
                        // A present lastComment must have user._id, user.username and
                        // payload.message; if any is missing the whole element is dropped, while
                        // emoji defaults to an empty string.
                        JSONObject juser = jcomment.getJSONObject("user");
                        ProfileItem user = new ProfileItem();
                        user.setUid(juser.getString("_id"));
                        user.setUsername(juser.getString("username"));
                        String message = jcomment.getJSONObject("payload").getString("message");
                        String emoji = jcomment.getJSONObject("payload").optString("emoji", "");
                        CommentModel comment = new CommentModel(user, message, emoji);
                        comments.add(comment);
                    }

                    item.setComments(comments);

                    // Non-object entries in connections are skipped, but an entry missing _id or
                    // username drops the whole element.
                    List<ProfileItem> connections = new ArrayList<ProfileItem>();
                    JSONArray jousers = jsonObject.optJSONArray("connections");
                    if (jousers != null && jousers.length() > 0) {
                        for (int index = 0; index < jousers.length(); index++) {
                            JSONObject juser = jousers.optJSONObject(index);
                            if (juser != null) {
                                ProfileItem user = new ProfileItem();
                                user.setUid(juser.getString("_id"));
                                user.setUsername(juser.getString("username"));
                                user.setFirstName(juser.optString("firstName"));
                                user.setLastName(juser.optString("lastName"));
                                connections.add(user);
                            }
                        }
                    }

                    List<String> metaTags = new ArrayList<String>();

                    JSONArray metaTagsJson = jsonObject.optJSONArray("metaTags");
                    if (metaTagsJson != null && metaTagsJson.length() > 0) {
                        for (int index = 0; index < metaTagsJson.length(); index++) {
                            metaTags.add(metaTagsJson.getString(index));
                        }
                    }
                    item.setMetaTags(metaTags);

                    item.setConnections(connections);
                    item.setTotalConnectionCount(jsonObject.optInt("totalConnectionCount"));

                    // Slot n holds the count for SocialConstants.EMOTIONS_TAGS[n]; with no "count"
                    // object, or a tag missing from it, the slot stays 0.
                    int[] reactionsAmounts = new int[SocialConstants.EMOTIONS_TAGS.length];
                    JSONObject reactionAmounts = jsonObject.optJSONObject("count");
                    if (reactionAmounts != null) {
                        for (int n = 0; n < SocialConstants.EMOTIONS_TAGS.length; n++) {
                            reactionsAmounts[n] = reactionAmounts.optInt(SocialConstants.EMOTIONS_TAGS[n], 0);
                        }
                    }
                    item.setReactionsAmounts(reactionsAmounts);

                    loadedItems.add(item);
                } catch (Exception e) {
                    HLog.e(logTag, e);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return loadedItems;
    }

    /**
     * Subclasses return up to limit items for the query from their provider; a null return is
     * treated by the merge as no extra items.
     */
    protected abstract List<RemoteVideoItemDescription> getVideoByProvider(String query, int limit, int type, String tag, boolean isSafeSearch);

    /**
     * Keeps listA's order and appends listB items whose id is not in listA; a listB item whose id
     * is in listA only refreshes that item's title and icon. Only listA ids are checked, so listB
     * items sharing an id with each other are all appended. When one list is null the other is
     * returned as is, and both null gives null.
     */
    private List<RemoteVideoItemDescription> mergeVideoLists(List<RemoteVideoItemDescription> listA,
                                                             List<RemoteVideoItemDescription> listB,
                                                             int limit) {

        List<RemoteVideoItemDescription> result = null;
        if (listA != null && listB != null) {
            result = new ArrayList<RemoteVideoItemDescription>(listA);
            Map<String, RemoteVideoItemDescription> collection = new HashMap<String, RemoteVideoItemDescription>();
            for (RemoteVideoItemDescription item : listA) {
                collection.put(item.getId(), item);
            }
            // resultCount is read once, so the break fires only when listA alone already reaches
            // the limit; otherwise all new listB items are appended and the trim below enforces
            // the limit. For example, limit 5, listA a,b,c and listB b,d,e,f: b refreshes the
            // existing b, d,e,f are appended to make six items, and the trim leaves a,b,c,d,e.
            int resultCount = result.size();
            for (RemoteVideoItemDescription item : listB) {
                if (limit > 0 && resultCount >= limit) {
                    break;
                }

                RemoteVideoItemDescription existingItem = collection.get(item.getId());
                if (existingItem == null) {
                    result.add(item);
                } else {
                    // Update title and icon from the provider's item
                    existingItem.setTitle(item.getTitle());
                    existingItem.setIcon(item.getIcon());
                }
            }
        } else if (listA != null) {
            result = listA;
        } else if (listB != null) {
            result = listB;
        }

        if (limit > 0 && result != null && result.size() > limit) {
            // subList returns a view backed by result rather than a copy; the caller gets at most
            // limit items.
            result = result.subList(0, limit);
        }

        return result;
    }

    /**
     * Shuts down the executor passed in, which is shared with the service's other bridges, then
     * clears the field so executeOnThread refuses later work; tasks already queued still run.
     */
    @Override
    public void dismiss() {
        HLog.d(logTag, "dismiss");
        try {
            threadExecutor.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        threadExecutor = null;
    }

    /**
     * Protected so subclasses can run their own requests on the same executor with the same
     * liveness check; a task for a dismissed bridge is dropped without any event.
     */
    protected void executeOnThread(Runnable task) {
        if (threadExecutor != null && !threadExecutor.isShutdown() && !threadExecutor.isTerminated()) {
            threadExecutor.execute(task);
        }
    }
}
