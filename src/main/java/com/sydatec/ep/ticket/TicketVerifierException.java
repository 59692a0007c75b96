/*
 * Unchecked exception, with a message and an optional cause, raised by the ticket verifier and the
 * servlet.
 */
package com.sydatec.ep.ticket;

public class TicketVerifierException extends RuntimeException {
	public  TicketVerifierException(String message){
		super(message);
	}
	public TicketVerifierException(String message, Throwable ex){
		super(message, ex);
	}
}
