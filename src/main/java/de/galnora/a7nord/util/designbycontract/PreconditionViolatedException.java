/*
 * Unchecked exception that carries only a message and is thrown when a precondition check fails.
 */
package de.galnora.a7nord.util.designbycontract;

public class PreconditionViolatedException extends RuntimeException {
	public PreconditionViolatedException(String detailMessage) {
		super(detailMessage);
	}
}
