/*
 * Checked PbxOperationException subtype with the fixed message "Authentication exception", so
 * catching PbxOperationException also covers it.
 */
package pl.solletec.agent.server.exceptions;

/**
 * Wyjątek spowodowany błędem uwierzytelnienia
 * 
 */
public class PbxAuthenticationException extends PbxOperationException {
	private static final long serialVersionUID = 1L;

	public PbxAuthenticationException() {
		super("Authentication exception");
	}
}
