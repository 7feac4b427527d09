/*
 * Requests one of four bookmark operations, chosen by the REQUEST_* code passed as requestMean.
 * Single-bookmark operations use videoId and may carry videoData, while the list request uses
 * collectionParameters. Every constructor ends in the six-argument one, and any argument not given
 * is null; a null bundle becomes an empty Bundle in the base class.
 */
package in.bravebex.social.events;

import android.os.Bundle;

import in.bravebex.social.model.RemoteVideoPayloadData;
import in.bravebex.social.services.network.ApiCollectionParameters;

public class BookmarksRequestEvent extends AbstractRequestEvent {
    /**
     * Values for requestMean. BookmarkStatusReceivedEvent keeps a reference to the request it
     * answers, so the receiver can read this code back from the request.
     */
    public static final int REQUEST_CHECK_BOOKMARK = 100;
    public static final int REQUEST_ADD_BOOKMARK = 110;
    public static final int REQUEST_REMOVE_BOOKMARK = 120;
    public static final int REQUEST_BOOKMARKS = 130;

    private final ApiCollectionParameters collectionParameters;
    private final String videoId;
    private final RemoteVideoPayloadData videoData;

    public BookmarksRequestEvent(int requestMean, int requestIdentity, String videoId, Bundle bundle) {
        this(requestMean, requestIdentity, videoId, bundle, null, null);
    }

    /**
     * This overload and the next differ only in the type of the fifth argument, so passing a
     * literal null there won't compile without a cast; use the four-argument form instead.
     */
    public BookmarksRequestEvent(int requestMean, int requestIdentity, String videoId, Bundle bundle,
                                 RemoteVideoPayloadData videoData) {
        this(requestMean, requestIdentity, videoId, bundle, null, videoData);
    }

    public BookmarksRequestEvent(int requestMean, int requestIdentity, String videoId, Bundle bundle,
                                 ApiCollectionParameters collectionParameters) {
        this(requestMean, requestIdentity, videoId, bundle, collectionParameters, null);
    }

    public BookmarksRequestEvent(int requestMean, int requestIdentity, String videoId, Bundle bundle,
                                 ApiCollectionParameters collectionParameters, RemoteVideoPayloadData videoData) {
        super(requestMean, requestIdentity, bundle);
        this.collectionParameters = collectionParameters;
        this.videoId = videoId;
        this.videoData = videoData;
    }

    public String getVideoId() {
        return videoId;
    }

    public ApiCollectionParameters getCollectionParameters() {
        return collectionParameters;
    }

    public RemoteVideoPayloadData getVideoData() {
        return videoData;
    }
}
