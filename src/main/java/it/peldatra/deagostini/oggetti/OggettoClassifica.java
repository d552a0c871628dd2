/*
 * String map holding two ItemClassifica lists, classificaGlobale and classificaSettimanale. Each
 * list is read and written through its own getter and setter pair, and the setters store the given
 * reference without copying.
 */
package it.peldatra.deagostini.oggetti;

import java.util.HashMap;
import java.util.LinkedList;

public class OggettoClassifica extends HashMap<String, String> {

	private static final long serialVersionUID = -5390831636913158287L;
	
	
	/**
	 * Both lists start null, not empty, so a reader must check for null before iterating if no
	 * setter has run.
	 */
	private LinkedList<ItemClassifica>  classificaGlobale = null;
	private LinkedList<ItemClassifica>  classificaSettimanale = null;

	public LinkedList<ItemClassifica> getClassificaGlobale() {
		return classificaGlobale;
	}

	public void setClassificaGlobale(LinkedList<ItemClassifica> classificaGlobale) {
		this.classificaGlobale = classificaGlobale;
	}

	public LinkedList<ItemClassifica> getClassificaSettimanale() {
		return classificaSettimanale;
	}

	public void setClassificaSettimanale(LinkedList<ItemClassifica> classificaSettimanale) {
		this.classificaSettimanale = classificaSettimanale;
	}

}
