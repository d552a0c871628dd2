/*
 * Concrete NotificaGenerale subtype with no fields or behaviour of its own.
 */
package it.peldatra.deagostini.oggetti;

public class NotificaSingola extends NotificaGenerale {
	
	private static final long serialVersionUID = -2087794965504232665L;

}
