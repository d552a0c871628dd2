/*
 * Concrete NotificaGenerale subtype that adds no fields or behaviour of its own.
 */
package it.peldatra.deagostini.oggetti;

public class NotificaCompleta extends NotificaGenerale {


	private static final long serialVersionUID = -2087794965504232665L;

}
