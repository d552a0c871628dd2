package it.peldatra.deagostini.oggetti;

import java.util.HashMap;

/**
 * Holds the error fields as strings, like the other server objects.
 */
public class Errore extends HashMap<String, String> {

	/**
	 * Rappresenta un oggetto contenente un codice e un messaggio 
	 * di errore che puo' arrivare dal server
	 */
	private static final long serialVersionUID = 6377478284797112606L;

}
