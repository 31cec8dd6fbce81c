package pl.solletec.agent.server.exceptions;

/**
 * 
 * Wyjątek związany z długością danych (ContentLength)
 */
public class PbxContentLengthException extends PbxOperationException {
	private static final long serialVersionUID = 1L;

	/**
	 * Raised for a content length problem; caught wherever PbxOperationException is handled.
	 */
	public PbxContentLengthException() {
		super("Content length exception");
	}
}
