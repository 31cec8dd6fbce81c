/*
 * Checked PbxOperationException subtype with the fixed message "File receive exception" and no
 * cause attached.
 */
package pl.solletec.agent.server.exceptions;

/**
 * Wyjątek spowodowany błędnym odbiorem danych.
 */
public class PbxFileReceiveException extends PbxOperationException {

	private static final long serialVersionUID = 1L;

	public PbxFileReceiveException() {
		super("File receive exception");
	}

}
