/*
 * Unchecked exception with no message or cause, so callers can tell it apart only by its type.
 */
package pl.solletec.agent.client.exceptions;

/**
 * Exception declaration.
 */
public class WrongLoginException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Default constructor
     */
    public WrongLoginException() {
    }
}
