/*
 * Callback that receives a RemoteVideoItemDescription when a video is selected.
 */
package com.bravebex.remote.fragments;

import com.bravebex.remote.services.data.RemoteVideoItemDescription;

public interface OnRemoteVideoClickListener {
    void onRemoteVideoSelected(RemoteVideoItemDescription video);
}
