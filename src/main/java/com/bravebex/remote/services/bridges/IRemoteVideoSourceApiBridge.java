/*
 * Contract for per-source video API handlers: each request method takes a Bundle of parameters,
 * and dismiss releases the handler's resources.
 */
package com.bravebex.remote.services.bridges;

import android.os.Bundle;

public interface IRemoteVideoSourceApiBridge {

    void requestPlaylists(Bundle bundle);

    void requestListOfVideos(Bundle bundle);

    void requestVideo(Bundle bundle);

    void requestStream(Bundle bundle);

    void requestResourcesVideolist(Bundle bundle);

    void requestCompositedVideolist(Bundle bundle);

    void dismiss();
}
