/*
 * Turns Vuforia tracking results for two named targets into controller input: a pose matrix, a
 * swipe direction, a click flag and an availability status. Each onVuforiaUpdate requires the
 * right part. It rescales that part's translation, then derives the swipe, then the click, because
 * a swipe in the same frame cancels the click. It then stores the pose and marks the controller
 * available. Without the right part, all states reset. The listener gets onControllerStateChanged
 * only when status changes, and onControllerUpdate after every update call.
 */
package in.bravebex.vuforia;

import com.vuforia.Tool;
import com.vuforia.TrackableResult;

import java.util.Arrays;
import java.util.Map;

public class BravebexController implements QRController {
    /**
     * These are the keys looked up in the trackables map; tracking needs the right part, while the
     * left part is needed only for clicks.
     */
    public static final String LEFT_PART_NAME = "BravebexControllerLeft";
    public static final String RIGHT_PART_NAME = "BravebexControllerRight";

    public static final String TAG = BravebexController.class.getSimpleName();

    /**
     * A swipe needs |cos| above 0.5, meaning an angle under 60 or over 120 degrees.
     */
    private static final float SWIPE_THRESHOLD = 0.5f;
    /**
     * A click needs 1 - |cos| below 0.01 on every axis pair, so |cos| must exceed 0.99, roughly
     * within 8.1 degrees.
     */
    private static final float CLICK_THRESHOLD = 0.01f;

    //we need a modelview matrix
    private float[] position = new float[16];

    //listener
    private QRController.EventListener eventListener = null;

    //state -- searching or found
    private int status = QRController.STATUS_NOT_AVAILABLE;

    // for virtual button / implement as a regular controller
    private boolean clickState = false;

    private int swipeState = QRController.NO_SWIPE;

    @Override
    public float[] getPositionMatrix(){
        return position;
    }

    /**
     * Set controller listener
     * @param eventListener listener instance
     */
    public void setQRControllerListner(QRController.EventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public int getStatus() {
        return status;
    }

    /**
     * The listener is called before the field is written, so getStatus inside
     * onControllerStateChanged still returns the old value; repeated equal values do not notify.
     */
    public void setStatus(int newStatus) {
        if(status != newStatus && eventListener != null){
            eventListener.onControllerStateChanged(newStatus);
        }
        status = newStatus;
    }


    /**
     * Called when updating its position, needs a trackable result for the real controller
     * @param trackables Vuforia trackables
     * @param rotation device rotation along Z axis
     */
    @Override
    public void onVuforiaUpdate(Map<String, TrackableResult> trackables, float rotation){
        if(trackables != null && trackables.get(RIGHT_PART_NAME) != null) {
            float[] leftPartMatrix = null, rightPartMatrix;

            // If the left part is missing, leftPartMatrix stays null and updateClickState reports
            // no click.
            if (trackables.get(LEFT_PART_NAME) != null){
                leftPartMatrix = Tool.convertPose2GLMatrix(trackables.get(LEFT_PART_NAME).getPose()).getData();
            }

            rightPartMatrix = Tool.convertPose2GLMatrix(trackables.get(RIGHT_PART_NAME).getPose()).getData();

            // Entries 12-14 hold the translation of the column-major matrix. s is saved first
            // because [14] is overwritten. For example, (2, 4, 8) becomes (0.25, 0.5, 1).
            float 	s = rightPartMatrix[14];
            rightPartMatrix[12] /= s;
            rightPartMatrix[13] /= s;
            rightPartMatrix[14] /= s;

            //update button
            updateSwipeState(rightPartMatrix, rotation);
            // This must run after updateSwipeState, since it reads the swipeState set in this
            // frame.
            updateClickState(leftPartMatrix, rightPartMatrix);
            // resetStates does not touch position, so after tracking is lost getPositionMatrix
            // still returns the last tracked pose.
            position = rightPartMatrix;
            setStatus(STATUS_AVAILABLE);
        } else { //drop to defaults
            resetStates();
        }

        if (eventListener != null) {
            eventListener.onControllerUpdate();
        }
    }

    /**
     * Reset all controllers events (clicks and swipes)
     */
    @Override
    public void resetStates(){
        clickState = false;
        swipeState = NO_SWIPE;
        setStatus(STATUS_NOT_AVAILABLE);
    }

    @Override
    public boolean getClickState() {
        return clickState;
    }

    @Override
    public int getSwipeState() {
        return swipeState;
    }

    private void updateSwipeState(float[] controllerMatrix, float rotation){
        if(controllerMatrix == null){
            swipeState = NO_SWIPE;
            return;
        }
        // The clone keeps the shared static support vector from being changed by the in-place
        // rotate, cross and normalize calls.
        float[] newSupportVector = supportVectorForSwipe.clone();
        //first rotate support vector to compensate deviation of controller
        Utils.rotate2(newSupportVector, rotation, newSupportVector);
        //then claculate vector perpendicular to direction of controller
        Utils.crossProduct(newSupportVector, Arrays.copyOfRange(controllerMatrix, 4, 7), newSupportVector);
        Utils.normalizeVector(newSupportVector, newSupportVector);
        // Indices 0-2 are the pose's first rotation column and 4-6 its second. At rotation 0 with
        // a second column of (0,1,0), the cross product is (0,0,1). A first column of (0.8,0,0.6)
        // then gives cos 0.6, which is above 0.5, so the result is LEFT_SWIPE.
        float cosForRotation = Utils.getCos(newSupportVector, Arrays.copyOfRange(controllerMatrix, 0, 3));
        // If the cross product was zero, normalize leaves it zero and getCos yields NaN. Both
        // comparisons then fail, giving NO_SWIPE.
        if(cosForRotation < -SWIPE_THRESHOLD){
            swipeState = RIGHT_SWIPE;
        }else if(cosForRotation > SWIPE_THRESHOLD){
            swipeState = LEFT_SWIPE;
        } else {
            swipeState = NO_SWIPE;
        }
    }

    private void updateClickState(float[] leftBtn, float[] rightBtn){
        if (leftBtn == null || rightBtn == null || swipeState != QRController.NO_SWIPE) {
            clickState = false;
        } else {
            // The X, Y and Z axes (columns 0-2, 4-6, 8-10) of both parts must each be parallel or
            // opposite within tolerance. For example, cos 0.995 gives 0.005 and passes, while 0.98
            // gives 0.02 and fails.
            clickState = ((1 - Math.abs(Utils.getCos(Arrays.copyOfRange(leftBtn, 0, 3), Arrays.copyOfRange(rightBtn, 0, 3))) < BravebexController.CLICK_THRESHOLD)
                    && ((1 - Math.abs(Utils.getCos(Arrays.copyOfRange(leftBtn, 4, 7), Arrays.copyOfRange(rightBtn, 4, 7))) < BravebexController.CLICK_THRESHOLD)
                    && (1 - Math.abs(Utils.getCos(Arrays.copyOfRange(leftBtn, 8, 11), Arrays.copyOfRange(rightBtn, 8, 11))) < BravebexController.CLICK_THRESHOLD)));
        }
    }

}
