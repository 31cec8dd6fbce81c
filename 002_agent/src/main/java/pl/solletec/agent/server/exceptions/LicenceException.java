/*
 * Checked licence exception; the no-argument constructor supplies "Licence problem", while
 * subclasses such as WrongLicenceException pass their own text.
 */
package pl.solletec.agent.server.exceptions;

/**
 * Wyjątek spowodowany problemem z licencją
 * 
 */
public class LicenceException extends Exception {
	private static final long serialVersionUID = 7726850851733673637L;

	public LicenceException() {
		super("Licence problem");
	}

	public LicenceException(String msg) {
		super(msg);
	}
}
