package org.chromium.base;

import org.chromium.base.annotations.CalledByNative;
import org.chromium.base.annotations.JNINamespace;

@JNINamespace("base::android")
public class VideoInfoCallback
{
    private static final String TAG = "VideoInfoCallback";

    private native void nativeCreateUrlCallback();

    public void registerCallback()
    {
        nativeCreateUrlCallback();
    }

    // Hook for subclasses; called when native code reports meta info.
    public void onMetaInfoReceived(String info)
    {

    }

    // Hook for subclasses; called when native code reports a stream link.
    public void onStreamLinkReceived(String link)
    {

    }

    /**
     * Native code finds this by name and signature, so renaming it breaks the call; it only
     * forwards to the overridable hook.
     */
    @CalledByNative
    private void wmpMetaInfoCallback(String info)
    {
        onMetaInfoReceived(info);
    }

    /**
     * Same naming rule as wmpMetaInfoCallback.
     */
    @CalledByNative
    private void wmpSourceUrlCallback(String link)
    {
        onStreamLinkReceived(link);
    }
}
