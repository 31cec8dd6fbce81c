package pl.solletec.agent.server.exceptions;

/**
 * Wyjątek spowodowany błędem podczas operacji na PBXie.
 * 
 */
public class PbxOperationException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Base of the checked PBX errors; every subclass passes a fixed message.
	 */
	public PbxOperationException(String message) {
		super(message);
	}
}
