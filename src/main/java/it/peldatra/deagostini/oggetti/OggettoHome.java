/*
 * String map paired with a list of Program maps that starts empty. The setter keeps the caller's
 * list itself, so later changes are shared.
 */
package it.peldatra.deagostini.oggetti;

import java.util.HashMap;
import java.util.LinkedList;

public class OggettoHome extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;
	
	private LinkedList<Program> listaProgram = new LinkedList<Program>();

	public void setListaProgram(LinkedList<Program> listaProgram) {
		this.listaProgram = listaProgram;
	}

	public LinkedList<Program> getListaProgram() {
		return listaProgram;
	}

}
