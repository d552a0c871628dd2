package it.peldatra.deagostini.oggetti;

import java.util.HashMap;

/**
 * Shares its serialVersionUID with Avatar and OggettoRegistrazione; each class checks it only
 * against its own serialized form.
 */
public class OggettoLogin extends HashMap<String, String> {

	private static final long serialVersionUID = -6295019289641730382L;

	
	/* SUCCESS
	 *  0 false
	 *  1 user logged
	 *  RELOAD
	 *  
	 */
}
