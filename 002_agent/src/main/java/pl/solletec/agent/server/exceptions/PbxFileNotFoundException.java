/*
 * Checked PbxOperationException subtype for a missing file, with a fixed message naming status
 * 404.
 */
package pl.solletec.agent.server.exceptions;

/**
 * Wyjątek spowodowany brakiem pliku (404)
 * 
 */
public class PbxFileNotFoundException extends PbxOperationException {
	private static final long serialVersionUID = 1L;

	public PbxFileNotFoundException() {
		super("File not found exception - 404");
	}
}
