package it.peldatra.deagostini.oggetti;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Contiene l'oggetto epg della config
 * ed e' composto da una serie di giorni
 * (Day).
 *
 */
public class Epg extends HashMap<String, String> {


	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty, so an Epg with no days iterates without a null check.
	 */
	private LinkedList<Day> listaGiorni = new LinkedList<Day>();

	/**
	 * Keeps the caller's list as is; a null argument makes the getter return null.
	 */
	public void setListaGiorni(LinkedList<Day> listaGiorni) {
		this.listaGiorni = listaGiorni;
	}

	public LinkedList<Day> getListaGiorni() {
		return listaGiorni;
	}

}
