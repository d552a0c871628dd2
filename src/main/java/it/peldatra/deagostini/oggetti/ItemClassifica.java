/*
 * Plain string-to-string map for one ItemClassifica entry, with no behaviour beyond HashMap.
 */
package it.peldatra.deagostini.oggetti;

import java.util.HashMap;

public class ItemClassifica extends HashMap<String, String> {

	private static final long serialVersionUID = -6808490678681085194L;

	/*
	 * NOME
	 * POSIZIONE
	 * STELLINE
	 * AVATAR
	 */
}
