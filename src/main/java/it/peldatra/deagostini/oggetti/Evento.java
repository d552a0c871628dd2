/*
 * String map of one event's fields. It also carries a separate list of TimeStamp maps, which
 * starts empty; the setter swaps in the given reference.
 */
package it.peldatra.deagostini.oggetti;

import java.util.HashMap;
import java.util.LinkedList;

public class Evento extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;
	
	private LinkedList<TimeStamp> listaTimeStamp = new LinkedList<TimeStamp>();

	public LinkedList<TimeStamp> getListaTimeStamp() {
		return listaTimeStamp;
	}

	public void setListaTimeStamp(LinkedList<TimeStamp> listaTimeStamp) {
		this.listaTimeStamp = listaTimeStamp;
	}
}
