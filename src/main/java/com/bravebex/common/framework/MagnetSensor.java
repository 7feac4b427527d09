/*
 * Watches the default magnetometer on a background thread and posts a MagnetEvent to an EventBus
 * when the field moves away from its latest reading and comes back within a short window.
 * MagnetSensor owns the thread and passes the bus through. The nested MagnetDetector registers
 * itself as the sensor listener from that thread, keeps non-zero readings in a window bounded by
 * time and by count, and tests for the pulse as samples arrive. start stops any running detector
 * first. stop and run share the detector's lock, so registration and teardown cannot interleave.
 */
package com.bravebex.common.framework;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bravebex.common.events.MagnetEvent;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

class MagnetSensor {
    @Nullable
    private Thread thread;
    @NonNull
    private final MagnetDetector detector;

    MagnetSensor(Context context) {
        detector = new MagnetDetector(context);
    }

    /**
     * The same detector object is reused across restarts, so its buffered samples and lastTime
     * carry over into the new thread.
     */
    void start() {
        stop();
        thread = new Thread(detector);
        thread.start();
    }

    /**
     * The interrupt comes before detector.stop. If run has not yet entered its synchronized block,
     * it sees the interrupt and returns without registering. If it already has, stop finds the
     * looper and quits it.
     */
    void stop() {
        if (thread != null) {
            thread.interrupt();
            detector.stop();
        }
        thread = null;
    }

    @NonNull
    public EventBus getEventBus() {
        return detector.getEventBus();
    }

    public void setEventBus(@NonNull EventBus eventBus) {
        detector.setEventBus(eventBus);
    }

    private static class MagnetDetector implements Runnable, SensorEventListener {

        /**
         * lastTime only moves when an event is posted, so this is a hold-off after each detection
         * rather than a throttle on every evaluation.
         */
        private static final long NS_WAIT_TIME = 350000000L; //0.35 seconds
        private static final long NS_WINDOW_SIZE = 400000000L; //0.4 seconds
        private static final long NS_SEGMENT_SIZE = 200000000L; //0.2 seconds (half of NS_WINDOW_SIZE)
        private static final long MAX_SAMPLES = 400L; //the maximum number of samples kept
        @Nullable
        private Looper looper;
        @NonNull
        private EventBus eventBus = EventBus.getDefault();
        /**
         * These are distance thresholds in the magnetometer's units (microtesla), compared against
         * offsets from the newest reading.
         */
        private static int minOffset = 30;
        private static int maxOffset = 60;
        @NonNull
        private final SensorManager sensorManager;
        @NonNull
        private final Sensor magnetometer;

        /**
         * This is a scratch vector reused by computeOffsets so that each sample does not allocate.
         * Only the first three slots are used.
         */
        float[] offset = new float[4];
        private long lastTime = 0;
        /**
         * sensorData and sensorTimes are parallel lists: the same index refers to one reading and
         * its timestamp.
         */
        private LinkedList<float[]> sensorData = new LinkedList<float[]>();
        private LinkedList<Long> sensorTimes = new LinkedList<Long>();

        MagnetDetector(Context context) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }

        private void update(float[] values, long timeStamp) {
            sensorData.add(values);
            sensorTimes.add(timeStamp);
            //Keep the size of the segment constant by removing old values and buffering new ones.
            while((sensorTimes.get(0) < timeStamp - NS_WINDOW_SIZE) || (sensorTimes.get(0) > timeStamp) || (sensorTimes.size() > MAX_SAMPLES)) {
                sensorData.remove(0);
                sensorTimes.remove(0);
            }
            evaluateModel(timeStamp);
        }

        private void evaluateModel(long timeStamp) {
            //Each call to update adds new samples to the collections but it is not
            //necessary to evaluate every time.  Try to wait for additional samples
            //before calling this code.
            if(((timeStamp - lastTime) < NS_WAIT_TIME) || (sensorData.size() < 2)) {
                return;
            }
            // Every buffered reading is measured against the newest one.
            float[] baseline = sensorData.getLast();

            //Find the segment boundary by working from the beginning of the list of
            //timestamps until we encounter a timestamp that is no longer in the first
            //segment.

            int i = 0;
            int splitIndex = 0;
            // The newest sample has age 0, so the loop always breaks. splitIndex is the first
            // sample less than 0.2 s old. Example: ages 0.39, 0.31, 0.22, 0.15, 0.05 and 0 s give
            // splitIndex 3.
            for(long sensorTime : sensorTimes) {
                if ((timeStamp - sensorTime) < NS_SEGMENT_SIZE) {
                    splitIndex = i;
                    break;
                }
                ++i;
            }

            //Compute the distance of each sample from the latest one, then compare the
            //minimum of the first segment with the maximum of the second segment.
            float[] offsets = new float[sensorData.size()];
            computeOffsets(offsets, baseline);

            // The first range holds the older samples. If every sample is newer than 0.2 s, the
            // range is empty, the minimum stays +infinity and no event fires. The second range
            // always contains the newest sample, whose offset is 0.
            float minFirst = computeMinimum(Arrays.copyOfRange(offsets, 0, splitIndex));
            float maxSecond = computeMaximum(Arrays.copyOfRange(offsets, splitIndex, sensorData.size()));
            // An event needs two things: an older reading within 30 of the newest, and a recent
            // one more than 60 away from it. Together these mean the field left its current level
            // and returned inside the window.
            if(minFirst < minOffset && maxSecond > maxOffset) {
                lastTime = timeStamp;
                //Send change event to event bus.
                eventBus.post(new MagnetEvent());
            }
        }

        private void computeOffsets(float[] offsets, float[] baseline) {
            int i = 0;
            for(float[] values : sensorData) {
                offset[0] = values[0] - baseline[0];
                offset[1] = values[1] - baseline[1];
                offset[2] = values[2] - baseline[2];
                // This is the Euclidean distance from the baseline. Example: reading (10, 0, 0)
                // against baseline (4, 8, 0) gives sqrt(36 + 64) = 10.
                offsets[i] = (float)Math.sqrt(offset[0] * offset[0] +
                        offset[1] * offset[1] +
                        offset[2] * offset[2]);
                ++i;
            }
        }

        private float computeMaximum(float[] offsets) {
            float max = Float.NEGATIVE_INFINITY;
            for(float offset : offsets) {
                if(offset > max)
                    max = offset;
            }
            return max;
        }

        private float computeMinimum(float[] offsets) {
            float min = Float.POSITIVE_INFINITY;
            for(float offset : offsets) {
                if(offset < min)
                    min = offset;
            }
            return min;
        }



        @Override
        public void onSensorChanged(SensorEvent event) {
            // All-zero readings are skipped. The values are cloned so the stored sample is
            // unaffected if the event's array is reused.
            if (event.sensor.equals(magnetometer) && !((event.values[0] == 0)
                    && (event.values[1] == 0) && (event.values[2] == 0))) {
                update(event.values.clone(), event.timestamp);
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        @NonNull
        EventBus getEventBus() {
            return eventBus;
        }

        void setEventBus(@NonNull EventBus eventBus) {
            this.eventBus = eventBus;
        }

        @Override
        public void run() {
            // The looper must be prepared on this thread before loop can run. The lock makes the
            // interrupt check and registration atomic with respect to stop.
            Looper.prepare();
            synchronized (this) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                looper = Looper.myLooper();
                sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_FASTEST);
            }
            // This blocks until stop quits the looper, which ends the thread.
            Looper.loop();
        }

        synchronized void stop() {
            sensorManager.unregisterListener(this);
            if (looper != null) {
                looper.quit();
            }
        }
    }
}
