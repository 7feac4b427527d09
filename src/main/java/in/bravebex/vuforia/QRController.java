package in.bravebex.vuforia;

import com.vuforia.TrackableResult;

import java.util.Map;

/**
 * Common interface for all controller types 
 *
 */
public interface QRController {
    /**
     * Values passed to onControllerStateChanged and returned by getStatus.
     */
    public static final int STATUS_AVAILABLE = 1;

	public static final int STATUS_NOT_AVAILABLE = 0;

	/**
	 * Listener for QRController state changes
	 *
	 */
	public interface EventListener {
		/**
		 * Called when controller state changes
		 * @param newState
		 */
		public abstract void onControllerStateChanged(int newState);
		/**
		 * Called when controller position or rotation changes
		 * To use this feature application shoud steel call getPositionMatrix
		 */
		public abstract void onControllerUpdate();
	}

	/**
	 * This is a shared, writable array. Implementations clone it before transforming, and writing
	 * into it would change the swipe reference for every controller.
	 */
	public static final float[] supportVectorForSwipe = new float[]{1f, 0f, 0f};//vector x axe
	public static final int RIGHT_SWIPE = 2;
	public static final int LEFT_SWIPE = 1;
	/**
	 * Values returned by getSwipeState. NO_SWIPE is the default after resetStates.
	 */
	public static final int NO_SWIPE = 0;

	/**
	 * Reset all controllers events (clicks and swipes)
	 */
	void resetStates();
	
	float[] getPositionMatrix();

	boolean getClickState();
	int getSwipeState();
	
	int getStatus();

	/**
	 * Called when updating its position, needs a trackable result for the real controller
	 * @param trackableResultMap Vuforia trackable results by name
	 * @param orientationAngle device rotation angle
	 */
	void onVuforiaUpdate(
		Map<String,
		com.vuforia.TrackableResult> trackableResultMap,
		float orientationAngle
	);
}
