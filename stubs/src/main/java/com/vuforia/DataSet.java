// Stand-in for the Vuforia Engine (a device SDK: camera plus target tracker): DataSet, a set of targets
// loaded from a dataset description file. Loading checks that the file is there.
package com.vuforia;

import android.app.Activity;

import java.io.IOException;

public class DataSet {
    private boolean loaded = false;

    DataSet() {
    }

    /**
     * Loads the description at path. Only STORAGE_TYPE.STORAGE_APPRESOURCE, the app's assets, is
     * supported; false when the file cannot be opened.
     */
    public boolean load(String path, int storageType) {
        final Activity activity = Vuforia.getActivity();
        if (storageType != STORAGE_TYPE.STORAGE_APPRESOURCE || activity == null || path == null) {
            return false;
        }
        try {
            activity.getAssets().open(path).close();
            loaded = true;
        } catch (IOException e) {
            loaded = false;
        }
        return loaded;
    }

    boolean isLoaded() {
        return loaded;
    }
}
