/*
 * Empty string-to-string map type that adds nothing beyond HashMap.
 */
package it.peldatra.deagostini.oggetti;

import java.util.HashMap;

public class AssociatedProgram extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

}
