/*
 * Checked PbxOperationException subtype always carrying the fixed message "Fatal error" and no
 * cause.
 */
package pl.solletec.agent.server.exceptions;

/**
 * Wyjątek spowodowany innym błędem PBX
 * 
 */
public class PbxFatalErrorException extends PbxOperationException {
	private static final long serialVersionUID = 1L;

	public PbxFatalErrorException() {
		super("Fatal error");
	}
}
