package si.valvivel.ailab.util;

/**
 * Checked exception of the library, such as when an item's tokens can't be had.
 */
public class AIException extends Exception {
	private static final long serialVersionUID = 1L;

	public AIException(String message) {
		super(message);
	}

	public AIException(String message, Exception cause) {
		super(message, cause);
	}
}
