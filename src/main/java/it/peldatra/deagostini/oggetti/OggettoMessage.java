/*
 * Plain string-to-string map with nothing added beyond HashMap.
 */
package it.peldatra.deagostini.oggetti;

import java.util.HashMap;

public class OggettoMessage extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

}
