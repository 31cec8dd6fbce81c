/*
 * LicenceException subtype fixing the message "Wrong licence", so callers catching
 * LicenceException also receive it.
 */
package pl.solletec.agent.server.exceptions;

/**
 * Wyjątek informujący o błędnej licencji.
 * 
 */
public class WrongLicenceException extends LicenceException {
	private static final long serialVersionUID = -565182383062363838L;

	public WrongLicenceException() {
		super("Wrong licence");
	}
}
