package in.bravebex.vuforia;

/**
 * Thrown when a step of the Vuforia session fails. getString gives the reason for the log.
 */
public class VuforiaSessionException extends Exception {
	public VuforiaSessionException(String message) {
		super(message);
	}

	public String getString() {
		return getMessage();
	}
}
