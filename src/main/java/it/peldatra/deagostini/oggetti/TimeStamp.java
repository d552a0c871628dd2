package it.peldatra.deagostini.oggetti;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Serializable is already inherited through HashMap; the explicit clause changes nothing.
 */
public class TimeStamp extends HashMap<String, String> implements Serializable {


	private static final long serialVersionUID = 1L;
	
	
	/*
	 * TIME contiene l'orario relativo alla singola operazione.
	 */

}
