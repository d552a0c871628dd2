package it.peldatra.deagostini.oggetti;

import java.util.HashMap;

/**
 * Flat string map, like the other server objects.
 */
public class OggettoBackground extends HashMap<String, String> {

	/**
	 * Contiene l'informazione relativa al controllo
	 * del background (intero o parte di esso)
	 * e alla funzione collegata ad esso
	 */
	private static final long serialVersionUID = 1L;

}
