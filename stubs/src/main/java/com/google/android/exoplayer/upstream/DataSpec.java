// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.upstream.DataSpec): which resource a
// DataSource opens. The stand-in always opens a whole resource from its start.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

public final class DataSpec {

    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return "DataSpec[" + uri + "]";
    }
}
