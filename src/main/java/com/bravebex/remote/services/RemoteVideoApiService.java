/*
 * Runs as a started Android service that relays remote-video API requests from the event bus to
 * one handler per video source. It keeps the credentials and profile from the latest
 * AuthenticatedEvent and writes them into each ApiRequestEvent bundle. It then calls the method
 * matching the request code on the bridge registered for that event's source. onCreate must run
 * before requests arrive: it registers with the bus, starts the algorithm loader and fills the
 * bridge map, and the loader and every bridge share one ten-thread executor. onDestroy unregisters
 * and dismisses each bridge.
 */
package com.bravebex.remote.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.bravebex.common.framework.security.ISecurityContext;
import com.bravebex.common.utils.HLog;
import com.bravebex.remote.RemoteVideoAccessorsAlgorithmLoader;
import com.bravebex.remote.events.ApiRequestEvent;
import com.bravebex.remote.services.bridges.FacebookApiBridge;
import com.bravebex.remote.services.bridges.IRemoteVideoSourceApiBridge;
import com.bravebex.remote.services.bridges.VimeoApiBridge;
import com.bravebex.remote.services.bridges.YoukuApiBridge;
import com.bravebex.remote.services.bridges.YoutubeApiBridge;
import com.bravebex.remote.services.data.VimeoRequests;
import com.bravebex.social.services.ConstantsNetworkConfiguration;
import com.bravebex.social.services.FacebookSecurityContext;
import com.bravebex.social.services.NoCertificateCheckFetcher;

import de.greenrobot.event.EventBus;

import in.bravebex.social.data.SocialResources;
import in.bravebex.social.events.AuthenticatedEvent;
import in.bravebex.social.model.ProfileItem;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RemoteVideoApiService extends Service {
    private EventBus eventBus;
    private static final String logTag = RemoteVideoApiService.class.getSimpleName();

    /**
     * Maps SocialResources type ids to bridges; it is filled only in onCreate, so until then every
     * request finds no bridge and is dropped.
     */
    private final HashMap<Integer, IRemoteVideoSourceApiBridge> bridges = new HashMap<Integer, IRemoteVideoSourceApiBridge>();
    /**
     * Fixed pool of ten threads shared by the algorithm loader and all four bridges, so their
     * background work competes for the same threads.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(10);

    /**
     * Credentials and profile from the last AuthenticatedEvent; each stays null until one arrives
     * and is then copied into every request bundle.
     */
    private String bravebexToken;
    private String facebookToken;
    private ProfileItem userProfile;
    private RemoteVideoAccessorsAlgorithmLoader algorithmLoader;

    public RemoteVideoApiService(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    /**
     * Android creates services through the no-argument constructor, which binds this one to the
     * process-wide default bus.
     */
    public RemoteVideoApiService() {
        this(EventBus.getDefault());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HLog.d(logTag, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // never read, so a restart with a null intent needs no handling.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        HLog.d(logTag, "onCreate");
        try {
            // Sticky registration delivers the latest already-posted sticky events at once, so an
            // AuthenticatedEvent sent before the service started still fills the token fields. A
            // failure here is only printed, and the service then stays alive but receives no
            // events.
            eventBus.registerSticky(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The loader is created before the bridges because VimeoRequests is constructed with it.
        algorithmLoader = new RemoteVideoAccessorsAlgorithmLoader(
                executor,
                ConstantsNetworkConfiguration.Companion.getInstance(),
                NoCertificateCheckFetcher.Companion.getInstance());
        algorithmLoader.load();

        // bridges are keyed by the video source id of the request
        bridges.put(SocialResources.TYPE_YOUTUBE, new YoutubeApiBridge(eventBus, executor));
        bridges.put(SocialResources.TYPE_YOUKU, new YoukuApiBridge(eventBus, executor));
        bridges.put(SocialResources.TYPE_FACEBOOK, new FacebookApiBridge(eventBus, executor));
        bridges.put(SocialResources.TYPE_VIMEO, new VimeoApiBridge(eventBus, executor,
                new VimeoRequests(this, algorithmLoader)));
    }

    @Override
    public void onDestroy() {
        HLog.d(logTag, "onDestroy");
        try {
            eventBus.unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (Map.Entry<Integer, IRemoteVideoSourceApiBridge> bridge: bridges.entrySet()) {
            // dismiss runs before the value is cleared; the keys stay, so a later lookup returns
            // null and the null check in onEvent skips the request.
            bridge.getValue().dismiss();
            bridge.setValue(null);
        }

        super.onDestroy();
    }

    /**
     * Every call overwrites all three fields, so an event without a Facebook context clears a
     * previously stored Facebook token.
     */
    public void onEvent(AuthenticatedEvent event) {
        bravebexToken = event.getBravebexToken();
        facebookToken = extractFacebookToken(event);
        userProfile = event.getProfile();
    }

    /**
     * Writes credentials into the event's own bundle, which the bridge then receives. Keys are set
     * only for non-null values, so a value the sender already put under "userId", "token" or
     * "facebookToken" is kept when the service has none.
     */
    public void onEvent(ApiRequestEvent event) {
        if (userProfile != null) {
            event.bundle.putString("userId", userProfile.getUid());
        }
        if (bravebexToken != null) {
            event.bundle.putString("token", bravebexToken);
        }
        if (facebookToken != null) {
            event.bundle.putString("facebookToken", facebookToken);
        }

        // A source with no bridge, or a request code matching no case, posts nothing, so the
        // sender receives no state event.
        IRemoteVideoSourceApiBridge bridge = bridges.get(event.videoSource);
        if (bridge != null) {
            // FacebookApiBridge throws UnsupportedOperationException for playlist, stream,
            // resource-list and composited-list requests, and that exception leaves this handler.
            switch (event.request) {
                case ApiRequestEvent.REQUEST_PLAYLISTS:
                    bridge.requestPlaylists(event.bundle);
                    break;
                case ApiRequestEvent.REQUEST_VIDEOLIST:
                    bridge.requestListOfVideos(event.bundle);
                    break;
                case ApiRequestEvent.REQUEST_VIDEO:
                    bridge.requestVideo(event.bundle);
                    break;
                case ApiRequestEvent.REQUEST_STREAM:
                    bridge.requestStream(event.bundle);
                    break;
                case ApiRequestEvent.REQUEST_RESOURCES_VIDEOLIST:
                    bridge.requestResourcesVideolist(event.bundle);
                    break;
                case ApiRequestEvent.REQUEST_COMPOSITED_VIDEOLIST:
                    bridge.requestCompositedVideolist(event.bundle);
                    break;
                default:
                    break;
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is reached only through starting
        // it and through the event bus.
        return null;
    }

    /**
     * Returns the token of the first FacebookSecurityContext in the event's list, or null when the
     * list is null or holds none; later Facebook contexts are ignored.
     */
    private String extractFacebookToken(AuthenticatedEvent event) {
        String result = null;
        if (event.getSecurityContexts() != null) {
            for (ISecurityContext context : event.getSecurityContexts()) {
                if (context instanceof FacebookSecurityContext) {
                    result = ((FacebookSecurityContext) context).getFacebookToken().getToken();
                    break;
                }
            }
        }
        return result;
    }
}
