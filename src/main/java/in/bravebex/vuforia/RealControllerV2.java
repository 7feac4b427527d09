/*
 * Derives controller input each frame from two image parts looked up by name in a Vuforia result
 * map. The right part's pose becomes the position matrix and drives the swipe state. Close
 * agreement between the two parts' orientations registers a click. onVuforiaUpdate computes the
 * swipe before the click, stores the pose and sets the status. Listener callbacks fire on status
 * changes and after every update. If the right part is missing, the state resets to no click, no
 * swipe and not available.
 */
package in.bravebex.vuforia;

import com.vuforia.Tool;
import com.vuforia.TrackableResult;

import java.util.Arrays;
import java.util.Map;

public class RealControllerV2 implements QRController {
	
	/**
	 * These are the map keys; only the right part is needed to count as tracked.
	 */
	public final static String 
		TAG = RealControllerV2.class.getSimpleName(), 
		LEFT_PART_NAME = "RealControllerV2Left",
		RIGHT_PART_NAME = "RealControllerV2Right"; 
	
	private static final float SWIPE_THRESHOLD = 0.5f;
	/**
	 * The click tolerance applies to 1 - |cos| for each axis pair; 0.01 means |cos| above 0.99,
	 * about 8.1 degrees.
	 */
	private static final float CLICK_THRESHOLD = 0.01f;
    
	//we need a modelview matrix
	private float[] position = new float[16]; 
		
	//listener
	private EventListener eventListener = null; 

	//state -- searching or found
	private int status = STATUS_NOT_AVAILABLE; 

	/**
	 * Set controller listener
	 * @param eventListener - listener instance
	 */
	public void setQRControllerListner(QRController.EventListener eventListener){
		this.eventListener = eventListener; 
	}

	@Override
	public float[] getPositionMatrix(){
		return position;
	}
	
	@Override
	public int getStatus() {
		return status;
	}
	
	/**
	 * The callback comes before the write, so inside it getStatus still gives the previous status;
	 * setting the same value stays silent.
	 */
	public void setStatus(int status) {
		if(this.status != status && eventListener != null) {
			eventListener.onControllerStateChanged(status);
		}
		
		this.status = status;
	}

	/**
	 * Called when updating its position, needs a trackable result for the real controller
	 * @param trackableResults Vuforia trackable results by name
	 * @param orientationAngle device rotation angle
	 */
	@Override
	public void onVuforiaUpdate(Map<String, TrackableResult> trackableResults, float orientationAngle){
		if(trackableResults != null && trackableResults.get(RIGHT_PART_NAME) != null) {
			float[] leftPartMatrix = null, rightPartMatrix;
			
			if (trackableResults.get(LEFT_PART_NAME) != null){
				leftPartMatrix = Tool.convertPose2GLMatrix(trackableResults.get(LEFT_PART_NAME).getPose()).getData();
			}
			rightPartMatrix = Tool.convertPose2GLMatrix(trackableResults.get(RIGHT_PART_NAME).getPose()).getData();
			
			// Each step divides by the current [14], so [14] must be divided last. Doing it first
			// would make it 1 and leave [12] and [13] unchanged. For example, (3, 6, 12) becomes
			// (0.25, 0.5, 1).
			rightPartMatrix[12] /= rightPartMatrix[14];
			rightPartMatrix[13] /= rightPartMatrix[14];
			rightPartMatrix[14] /= rightPartMatrix[14];
			
			//update button
			updateSwipeState(rightPartMatrix, orientationAngle);
			// This needs the swipeState from this frame, since any swipe forces clickState to
			// false.
			updateClickState(leftPartMatrix, rightPartMatrix);
			// The pose is kept after tracking is lost, because resetStates does not clear
			// position.
			position = rightPartMatrix;
			setStatus(STATUS_AVAILABLE); 
		} else { //drop to defaults
			resetStates();
		}
		
		if(eventListener != null) {
			eventListener.onControllerUpdate();
		}
	}
	
	// for virtual button / implement as a regular controller
	private boolean clickState = false; 
	private int swipeState = NO_SWIPE; 
	
	@Override
	public void resetStates() {
		clickState = false;
		swipeState = NO_SWIPE;
		setStatus(QRController.STATUS_NOT_AVAILABLE);
	}
	
	@Override
	public boolean getClickState() {
		return clickState;
	}
	
	@Override
	public int getSwipeState() {
		return swipeState;
	}
	
	private void updateSwipeState(float[] controllerMatrix, float orientationAngle) {
		if(controllerMatrix == null) {
			swipeState = NO_SWIPE; 
			return;
		}
		// Copying prevents the in-place math below from altering the public static support vector.
		float[] newSupportVector = supportVectorForSwipe.clone();
		// first rotate support vector to compensate deviation of controller
		Utils.rotate2(newSupportVector, orientationAngle, newSupportVector);
		// then claculate vector perpendicular to direction of controller
		Utils.crossProduct(newSupportVector, Arrays.copyOfRange(controllerMatrix, 4, 7), newSupportVector);
		Utils.normalizeVector(newSupportVector, newSupportVector);	
		float cosForRotation = Utils.getCos(newSupportVector, Arrays.copyOfRange(controllerMatrix, 0, 3));
		// A cos below -0.5 means an angle over 120 degrees, and above 0.5 means under 60. Values
		// in between, including NaN from a zero cross product, give NO_SWIPE.
		if(cosForRotation < -SWIPE_THRESHOLD) {
			swipeState = RIGHT_SWIPE;
		}else if (cosForRotation > SWIPE_THRESHOLD) {
			swipeState = LEFT_SWIPE;
		} else {
			swipeState = NO_SWIPE;
		}
	}
	
	private void updateClickState(float[] leftBtn, float[] rightBtn){
		if (leftBtn == null || rightBtn == null || swipeState != QRController.NO_SWIPE) {
			clickState = false;
		} else {
			// Only rotation columns 0-2, 4-6 and 8-10 are compared, so the unscaled left
			// translation does not matter. The sign is ignored, so opposite axes also count as
			// matching.
			clickState = ((1 - Math.abs(Utils.getCos(Arrays.copyOfRange(leftBtn, 0, 3), Arrays.copyOfRange(rightBtn, 0, 3))) < RealControllerV2.CLICK_THRESHOLD) 
							&& ((1 - Math.abs(Utils.getCos(Arrays.copyOfRange(leftBtn, 4, 7), Arrays.copyOfRange(rightBtn, 4, 7))) < RealControllerV2.CLICK_THRESHOLD) 
							&& (1 - Math.abs(Utils.getCos(Arrays.copyOfRange(leftBtn, 8, 11), Arrays.copyOfRange(rightBtn, 8, 11))) < RealControllerV2.CLICK_THRESHOLD))); 
		}
	}
	
}
