package in.bravebex.vuforia;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.vuforia.CameraDevice;
import com.vuforia.ObjectTracker;
import com.vuforia.State;
import com.vuforia.Tracker;
import com.vuforia.TrackableResult;
import com.vuforia.TrackerManager;
import com.vuforia.UpdateCallbackInterface;
import com.vuforia.Vuforia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs Vuforia for the QR controllers. initAR initialises the engine, the object tracker and the
 * targets of the TrackersLoader on a background thread, then reports on the main thread through
 * the listener. startAR opens the camera; on every camera frame each controller gets the found
 * targets by name together with the display rotation in degrees.
 *
 * All public methods are called on the main thread.
 */
public class VuforiaSession {
	/**
	 * Listener for the session's initialisation and frames
	 */
	public interface VuforiaSessionListener {
		/**
		 * Called on the main thread when initAR fails
		 */
		void onInitVuforiaFailure(VuforiaSessionException e);

		/**
		 * Called on the main thread when initAR is done; startAR can be called from here
		 */
		void onInitVuforiaComplete();

		/**
		 * Called on every camera frame, after the controllers were updated
		 */
		void onVuforiaUpdate(State state);
	}

	private final Activity activity;
	private final TrackersLoader trackersLoader;
	private final String licenseKey;
	private final ArrayList<QRController> controllers = new ArrayList<>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private VuforiaSessionListener vuforiaSessionListener = null;
	private ObjectTracker objectTracker = null;

	// initializing: the init thread is running. initialized: the engine, tracker and dataset are
	// up. started: startAR was called and stopAR not yet. cameraRunning: the camera delivers
	// frames (false while paused).
	private boolean initializing = false;
	private boolean stopRequested = false;
	private boolean initialized = false;
	private boolean started = false;
	private boolean cameraRunning = false;
	private int camera = 0;
	private volatile float orientationAngle = 0f;

	private final UpdateCallbackInterface updateCallback = new UpdateCallbackInterface() {
		@Override
		public void Vuforia_onUpdate(State state) {
			onFrame(state);
		}
	};

	public VuforiaSession(Activity activity, TrackersLoader trackersLoader, String licenseKey) {
		this.activity = activity;
		this.trackersLoader = trackersLoader;
		this.licenseKey = licenseKey;
	}

	public void setVuforiaSessionListener(VuforiaSessionListener vuforiaSessionListener) {
		this.vuforiaSessionListener = vuforiaSessionListener;
	}

	/**
	 * Controllers are added before initAR; each one is updated on every frame.
	 */
	public void addQRController(List<QRController> qrControllers) {
		controllers.addAll(qrControllers);
	}

	public ArrayList<QRController> getControllers() {
		return controllers;
	}

	/**
	 * Starts initialisation and returns at once. Does nothing while it runs or once it is done.
	 */
	public void initAR() {
		if (initializing || initialized) {
			return;
		}
		initializing = true;
		stopRequested = false;
		updateOrientationAngle();

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final ObjectTracker tracker = initEngine();
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							onInitDone(tracker);
						}
					});
				} catch (final VuforiaSessionException e) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							onInitFailed(e);
						}
					});
				}
			}
		}, "VuforiaInit").start();
	}

	/**
	 * Opens and starts the camera (0 is the default one) and the tracker.
	 */
	public void startAR(int camera) throws VuforiaSessionException {
		if (!initialized) {
			throw new VuforiaSessionException("Vuforia is not initialized");
		}
		if (started) {
			return;
		}
		this.camera = camera;
		startCamera();
		started = true;
	}

	/**
	 * Restarts the camera that pauseAR stopped.
	 */
	public void resumeAR() throws VuforiaSessionException {
		if (started && !cameraRunning) {
			startCamera();
		}
	}

	/**
	 * Stops the camera; the engine stays initialised.
	 */
	public void pauseAR() throws VuforiaSessionException {
		if (cameraRunning) {
			stopCamera();
		}
	}

	/**
	 * Stops the camera and shuts the engine down; initAR can start it again. The controllers are
	 * reset, as they will not be updated any more. Called while initAR runs, the engine is shut
	 * down as soon as its initialisation ends.
	 */
	public void stopAR() throws VuforiaSessionException {
		if (initializing) {
			stopRequested = true;
			return;
		}
		if (!initialized) {
			return;
		}

		VuforiaSessionException error = null;
		try {
			if (cameraRunning) {
				stopCamera();
			}
		} catch (VuforiaSessionException e) {
			error = e;
		}
		started = false;

		Vuforia.registerCallback(null);
		trackersLoader.unloadTrackersData(objectTracker);
		objectTracker = null;
		if (!TrackerManager.getInstance().deinitTracker(ObjectTracker.getClassType()) && error == null) {
			error = new VuforiaSessionException("Cannot deinit the object tracker");
		}
		Vuforia.deinit();
		initialized = false;

		for (QRController controller : controllers) {
			controller.resetStates();
		}

		if (error != null) {
			throw error;
		}
	}

	/**
	 * The display may have rotated; the controllers get the new angle from the next frame on.
	 */
	public void onConfigurationChanged() {
		updateOrientationAngle();
	}

	/**
	 * Runs on the init thread.
	 */
	private ObjectTracker initEngine() throws VuforiaSessionException {
		Vuforia.setInitParameters(activity, Vuforia.GL_20, licenseKey);
		int progress;
		do {
			progress = Vuforia.init();
		} while (progress >= 0 && progress < 100);
		if (progress < 0) {
			throw new VuforiaSessionException("Vuforia initialization failed, code " + progress);
		}

		Tracker tracker = TrackerManager.getInstance().initTracker(ObjectTracker.getClassType());
		if (!(tracker instanceof ObjectTracker)) {
			Vuforia.deinit();
			throw new VuforiaSessionException("Cannot init the object tracker");
		}

		ObjectTracker newObjectTracker = (ObjectTracker) tracker;
		try {
			trackersLoader.loadTrackersData(activity, newObjectTracker);
		} catch (VuforiaSessionException e) {
			TrackerManager.getInstance().deinitTracker(ObjectTracker.getClassType());
			Vuforia.deinit();
			throw e;
		}
		return newObjectTracker;
	}

	private void onInitDone(ObjectTracker tracker) {
		initializing = false;
		objectTracker = tracker;
		Vuforia.registerCallback(updateCallback);
		initialized = true;

		if (stopRequested) {
			stopRequested = false;
			try {
				stopAR();
			} catch (VuforiaSessionException e) {
				// Nobody waits for this stop, so there is no one to tell.
			}
			return;
		}

		if (vuforiaSessionListener != null) {
			vuforiaSessionListener.onInitVuforiaComplete();
		}
	}

	private void onInitFailed(VuforiaSessionException e) {
		initializing = false;
		if (stopRequested) {
			stopRequested = false;
			return;
		}

		if (vuforiaSessionListener != null) {
			vuforiaSessionListener.onInitVuforiaFailure(e);
		}
	}

	private void startCamera() throws VuforiaSessionException {
		CameraDevice cameraDevice = CameraDevice.getInstance();
		if (!cameraDevice.init(camera)) {
			throw new VuforiaSessionException("Cannot open camera " + camera);
		}
		if (!cameraDevice.start()) {
			cameraDevice.deinit();
			throw new VuforiaSessionException("Cannot start camera " + camera);
		}
		if (!objectTracker.start()) {
			cameraDevice.stop();
			cameraDevice.deinit();
			throw new VuforiaSessionException("Cannot start the object tracker");
		}
		cameraRunning = true;
	}

	private void stopCamera() throws VuforiaSessionException {
		cameraRunning = false;
		objectTracker.stop();
		CameraDevice cameraDevice = CameraDevice.getInstance();
		boolean stopped = cameraDevice.stop();
		boolean closed = cameraDevice.deinit();
		if (!stopped || !closed) {
			throw new VuforiaSessionException("Cannot stop camera " + camera);
		}
	}

	/**
	 * One camera frame: the targets found in it, by name, go to every controller. A controller
	 * whose target is missing resets itself.
	 */
	private void onFrame(State state) {
		Map<String, TrackableResult> trackableResults = new HashMap<>();
		for (int i = 0; i < state.getNumTrackableResults(); i++) {
			TrackableResult result = state.getTrackableResult(i);
			String name = result.getTrackable().getName();
			if (trackersLoader.isTarget(name)) {
				trackableResults.put(name, result);
			}
		}

		for (QRController controller : controllers) {
			controller.onVuforiaUpdate(trackableResults, orientationAngle);
		}

		if (vuforiaSessionListener != null) {
			vuforiaSessionListener.onVuforiaUpdate(state);
		}
	}

	/**
	 * The display rotation in degrees: 0, 90, 180 or 270.
	 */
	private void updateOrientationAngle() {
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				orientationAngle = 90f;
				break;
			case Surface.ROTATION_180:
				orientationAngle = 180f;
				break;
			case Surface.ROTATION_270:
				orientationAngle = 270f;
				break;
			default:
				orientationAngle = 0f;
				break;
		}
	}
}
