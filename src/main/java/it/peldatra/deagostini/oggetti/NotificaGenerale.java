/*
 * Abstract string-map base that lets Notifiche list NotificaSingola and NotificaCompleta together.
 */
package it.peldatra.deagostini.oggetti;

import java.util.HashMap;

public abstract class NotificaGenerale extends HashMap<String, String> {


	private static final long serialVersionUID = -2087794965504232665L;
}
