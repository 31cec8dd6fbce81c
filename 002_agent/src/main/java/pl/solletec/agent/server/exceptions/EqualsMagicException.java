/*
 * Unchecked exception with no message or cause, so throwers need not declare it.
 */
package pl.solletec.agent.server.exceptions;

public class EqualsMagicException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
