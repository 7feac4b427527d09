package in.bravebex.vuforia;

import com.vuforia.Tool;
import com.vuforia.TrackableResult;

import java.util.Arrays;
import java.util.Map;

/**
 * Tracked as a single marker whose trackable name is NAME.
 */
public class RealControllerV1 implements QRController{
	
	public final static String 
		TAG = RealControllerV1.class.getSimpleName(), 
		NAME = "RealControllerV1";
	
	private static final float SWIPE_THRESHOLD = .5f;
	private static final float CLICK_THRESHOLD = .65f;
    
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
	public void setQRControllerListner(EventListener eventListener){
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
	 * Listeners hear only real changes. They are called before the field is updated, so getStatus
	 * inside the callback still returns the old value.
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
	public void onVuforiaUpdate(Map<String, com.vuforia.TrackableResult> trackableResults,	float orientationAngle) {
		if(trackableResults != null && trackableResults.get(NAME) != null) {
			float[] controllerMatrix = Tool.convertPose2GLMatrix(trackableResults.get(NAME).getPose()).getData();
			
			// The translation is divided by its own z, read once into s, giving (x/z, y/z, 1). The
			// click test below relies on this form.
			float 	s = controllerMatrix[14];
			controllerMatrix[12] /= s;
			controllerMatrix[13] /= s;
			controllerMatrix[14] /= s;
			
			//update button
			updateSwipeState(controllerMatrix, orientationAngle);
			// Must follow updateSwipeState, because click is forced to false while a swipe is
			// detected.
			updateClickState(controllerMatrix);
			
			// The array is replaced each frame, so a reference taken earlier keeps the older
			// frame.
			position = controllerMatrix;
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
	
	/**
	 * The rotated X axis is crossed with the controller's Y axis and compared with its X axis. A
	 * cos beyond ±0.5 (angle under 60° or over 120°) counts as a swipe.
	 */
	private void updateSwipeState(float[] controllerMatrix, float orientationAngle) {
		if(controllerMatrix == null) {
			swipeState = NO_SWIPE;
			return;
		}
		float[] newSupportVector = supportVectorForSwipe.clone();
		// first rotate support vector to compensate deviation of controller
		Utils.rotate2(newSupportVector, orientationAngle, newSupportVector);
		// then claculate vector perpendicular to direction of controller
		Utils.crossProduct(newSupportVector, Arrays.copyOfRange(controllerMatrix, 4, 7), newSupportVector);
		Utils.normalizeVector(newSupportVector, newSupportVector);	
		float cosForRotation = Utils.getCos(newSupportVector, Arrays.copyOfRange(controllerMatrix, 0, 3));
		if(cosForRotation < -SWIPE_THRESHOLD) {
			swipeState = RIGHT_SWIPE;
		}else if (cosForRotation > SWIPE_THRESHOLD) {
			swipeState = LEFT_SWIPE;
		} else {
			swipeState = NO_SWIPE;
		}
	}
	
	/**
	 * Click when the cos between the normalized translation (12..14) and the controller's Y axis
	 * (4..6) exceeds 0.65, that is, an angle under about 49.5°.
	 */
	private void updateClickState(float[] controllerMatrix){
		if (controllerMatrix == null || swipeState != NO_SWIPE) {
			clickState = false;
		} else {
			float[] controllerVector = Arrays.copyOfRange(controllerMatrix, 12, 15);
			float cosForClick = Utils.getCos(controllerVector, Arrays.copyOfRange(controllerMatrix, 4, 7));
			clickState = cosForClick > CLICK_THRESHOLD;
		}
	}
	
}
