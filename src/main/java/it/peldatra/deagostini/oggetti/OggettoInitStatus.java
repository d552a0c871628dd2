/*
 * String map with a list of Program maps, shaped like OggettoHome. The list starts empty, and the
 * setter stores the caller's reference uncopied.
 */
package it.peldatra.deagostini.oggetti;

import java.util.HashMap;
import java.util.LinkedList;

public class OggettoInitStatus extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;
	private LinkedList<Program> listaProgram = new LinkedList<Program>();

	public void setListaProgram(LinkedList<Program> listaProgram) {
		this.listaProgram = listaProgram;
	}

	public LinkedList<Program> getListaProgram() {
		return listaProgram;
	}

}
