/*
 * Plain string-to-string map; only its serialization id is declared here.
 */
package it.peldatra.deagostini.oggetti;

import java.util.HashMap;

public class OggettoStatus extends HashMap<String, String> {

	/**
	 * Contiene lo status dell'utente 
	 */
	private static final long serialVersionUID = -2345245234L;

}
