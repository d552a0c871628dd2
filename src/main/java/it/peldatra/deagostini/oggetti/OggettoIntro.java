package it.peldatra.deagostini.oggetti;

import java.util.HashMap;

/**
 * Flat string map, like the other server objects.
 */
public class OggettoIntro extends HashMap<String, String> {

	/**
	 * Contiene l'informazione relativa
	 * agli sfondi di benvenuto.
	 */
	private static final long serialVersionUID = -1172352195125461015L;

}
