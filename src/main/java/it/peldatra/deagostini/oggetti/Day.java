package it.peldatra.deagostini.oggetti;

import java.util.HashMap;
import java.util.LinkedList;

public class Day extends HashMap<String, String> {

	/**
	 * Rappresenta il giorno della config e usato a livello 
	 * di strutture dati. Per cui punta ai programmi (Program)
	 * del giorno.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Starts empty rather than null, so callers can iterate a day that received no programs.
	 */
	private LinkedList<Program> listaProgrammi = new LinkedList<Program>();

	/**
	 * Stores the given list itself, so later changes by the caller show up here too.
	 */
	public void setListaProgrammi(LinkedList<Program> listaProgrammi) {
		this.listaProgrammi = listaProgrammi;
	}

	public LinkedList<Program> getListaProgrammi() {
		return listaProgrammi;
	}

}
