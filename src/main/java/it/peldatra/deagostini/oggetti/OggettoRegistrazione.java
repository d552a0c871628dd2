/*
 * Plain string-to-string map; it declares only a serialization id and a note of expected keys.
 */
package it.peldatra.deagostini.oggetti;

import java.util.HashMap;

public class OggettoRegistrazione extends HashMap<String, String> {

	private static final long serialVersionUID = -6295019289641730382L;

	/* SUCCESS
	 *  0 false
	 *  USER_ID
	 *  
	 */
}
