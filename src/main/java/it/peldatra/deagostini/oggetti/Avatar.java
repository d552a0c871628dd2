/*
 * Plain string-to-string map for one avatar's fields, with no behaviour of its own beyond HashMap.
 */
package it.peldatra.deagostini.oggetti;

import java.util.HashMap;

public class Avatar extends HashMap<String, String> {

	private static final long serialVersionUID = -6295019289641730382L;


	
	/* ID
	 * NOME
	 * IMMAGINE_PICCOLA
	 * IMMAGINE_GRANDE
	 * 
	 */
}
