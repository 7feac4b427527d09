// Stand-in for the Vuforia Engine (a device SDK: camera plus target tracker): ObjectTracker, which
// looks for the targets of its active datasets in the camera frames. It never finds one.
package com.vuforia;

import java.util.ArrayList;
import java.util.List;

public class ObjectTracker extends Tracker {
    private static final Type CLASS_TYPE = new Type();

    private final List<DataSet> activeDataSets = new ArrayList<>();

    ObjectTracker() {
    }

    public static Type getClassType() {
        return CLASS_TYPE;
    }

    public synchronized DataSet createDataSet() {
        return new DataSet();
    }

    /**
     * Fails for a dataset that is still active.
     */
    public synchronized boolean destroyDataSet(DataSet dataSet) {
        return dataSet != null && !activeDataSets.contains(dataSet);
    }

    /**
     * Only a loaded dataset can be activated.
     */
    public synchronized boolean activateDataSet(DataSet dataSet) {
        if (dataSet == null || !dataSet.isLoaded()) {
            return false;
        }
        if (!activeDataSets.contains(dataSet)) {
            activeDataSets.add(dataSet);
        }
        return true;
    }

    public synchronized boolean deactivateDataSet(DataSet dataSet) {
        return activeDataSets.remove(dataSet);
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public void stop() {
    }
}
