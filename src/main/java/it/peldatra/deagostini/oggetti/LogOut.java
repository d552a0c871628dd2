/*
 * String map with a separate list of Day objects. The list starts empty, and the setter stores the
 * given reference, null included.
 */
package it.peldatra.deagostini.oggetti;

import java.util.HashMap;
import java.util.LinkedList;

public class LogOut extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;
	
	private LinkedList<Day> listaGiorni = new LinkedList<Day>();

	public void setListaGiorni(LinkedList<Day> listaGiorni) {
		this.listaGiorni = listaGiorni;
	}

	public LinkedList<Day> getListaGiorni() {
		return listaGiorni;
	}
}
