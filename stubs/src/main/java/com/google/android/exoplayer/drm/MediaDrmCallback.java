// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.drm.MediaDrmCallback): performs the
// provisioning and key requests of a DRM session. The stand-in plays no protected content, so the
// player never calls it; the app's implementation can be called directly.
package com.google.android.exoplayer.drm;

import android.media.MediaDrm;

import java.util.UUID;

public interface MediaDrmCallback {

    byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws Exception;

    byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws Exception;
}
