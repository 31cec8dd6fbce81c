package pl.solletec.agent.server.exceptions;

/**
 * Wyjątek informujący o tym, że nie jest nawiązane połączenie z PBX.
 * 
 */
public class PbxNoConnectionException extends RuntimeException {
	/**
	 * Unchecked, unlike PbxOperationException, so it is not caught by handlers for that type.
	 */
	private static final long serialVersionUID = 1L;

	public PbxNoConnectionException() {
		super("No connection");
	}
}
