package pl.solletec.agent.server.exceptions;

/**
 * Unchecked exception without message or cause; methods may throw it undeclared.
 */
public class EqualsRunIdException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
