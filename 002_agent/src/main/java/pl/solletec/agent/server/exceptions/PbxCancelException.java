/*
 * Checked PbxOperationException subtype whose only constructor sets the fixed message "Cancel".
 */
package pl.solletec.agent.server.exceptions;

/**
 * Wyjątek spowodowany przerwaniem
 * 
 */
public class PbxCancelException extends PbxOperationException {
	private static final long serialVersionUID = 1L;

	public PbxCancelException() {
		super("Cancel");
	}
}
