package it.peldatra.deagostini.oggetti;

import java.util.HashMap;

/**
 * Contiene la configurazione ottenuta dal server.
 *
 */
public class Config extends HashMap<String, String> {

	/**
	 * All configuration values are strings, so callers parse any numbers or flags themselves.
	 */
	private static final long serialVersionUID = 1L;

}
