package coldfusion.runtime;

/**
 * Stand-in for the host server's page error: unchecked, so it ends the page unless caught.
 */
public class ApplicationException extends RuntimeException {

	public ApplicationException() {
	}

	public ApplicationException(Throwable cause) {
		super(cause);
	}
}
