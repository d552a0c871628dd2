/*
 * String map carrying a list typed to the abstract NotificaGenerale, so NotificaSingola and
 * NotificaCompleta entries can be mixed in one list. The list starts empty, and the setter
 * replaces the reference.
 */
package it.peldatra.deagostini.oggetti;

import java.util.HashMap;
import java.util.LinkedList;

public class Notifiche extends HashMap<String, String> {

	private static final long serialVersionUID = 4275932742256853502L;
	
	private LinkedList<NotificaGenerale> listaNotifiche = new LinkedList<NotificaGenerale>(); 

	public LinkedList<NotificaGenerale> getListaNotifiche() {
		return listaNotifiche;
	}

	public void setListaNotifiche(LinkedList<NotificaGenerale> listaNotifiche) {
		this.listaNotifiche = listaNotifiche;
	}
}
