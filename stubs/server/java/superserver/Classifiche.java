/*
 * The server stand-in's rankings: the global one by the stars each registered player holds, the
 * weekly one by the stars earned since the week began (dati/classifiche.xml), and the prizes page.
 * Only registered players (stato 5 or 6) with stars have a place: their nicknames passed moderation.
 */
package superserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import superserver.SuperServer.Richiesta;
import superserver.SuperServer.Risposta;
import superserver.SuperServer.Utente;

class Classifiche {

	static void registra(SuperServer s) {
		for (Element e : SuperServer.elementi(SuperServer.carica("classifiche.xml"), "utente"))
			s.aggiungi(Utenti.daDati(e));
		s.percorso("classifica", r -> classifica(s, r));
		s.percorso("premi", r -> premi());
	}

	private static Risposta classifica(SuperServer s, Richiesta r) {
		Map<String, Integer> inizio = new HashMap<>();
		for (Element e : SuperServer.elementi(SuperServer.carica("classifiche.xml"), "inizioSettimana"))
			inizio.put(e.getAttribute("nickname"), Integer.parseInt(e.getAttribute("stelline")));
		Map<Utente, Integer> globali = new HashMap<>(), settimanali = new HashMap<>();
		for (Utente u : s.utenti.values()) {
			if (u.stato < 5)
				continue;
			globali.put(u, u.stelline);
			settimanali.put(u, u.stelline - inizio.getOrDefault(u.nickname, 0));
		}
		Utente utente = s.utente(r);
		return SuperServer.risposta(true, "", utente, elenco(s, "classificaGlobale", "Classifica generale", "", globali, utente)
				+ elenco(s, "classificaSettimanale", "Classifica settimanale", "questa settimana ", settimanali, utente)
				+ s.elementoUtente(utente));
	}

	/** One ranking: players with stars, most first; the user's position and, when ranked, a text to share. */
	private static String elenco(SuperServer s, String tag, String nome, String quando, Map<Utente, Integer> stelle, Utente utente) {
		List<Utente> ordine = new ArrayList<>();
		for (Utente u : stelle.keySet())
			if (stelle.get(u) > 0)
				ordine.add(u);
		ordine.sort(Comparator.comparing((Utente u) -> -stelle.get(u)).thenComparing(u -> u.nickname));
		int posizione = ordine.indexOf(utente) + 1;
		StringBuilder xml = new StringBuilder();
		for (int i = 0; i < ordine.size(); i++)
			xml.append("<utente avatar=\"").append(SuperServer.esc(s.urlAvatar(ordine.get(i).avatar))).append("\" posizione=\"").append(i + 1)
					.append("\" stelline=\"").append(stelle.get(ordine.get(i))).append("\" nickname=\"").append(SuperServer.esc(ordine.get(i).nickname))
					.append("\"/>");
		if (posizione > 0)
			xml.append("<social>").append(SuperServer.esc("Su Super! " + quando + "sono il numero " + posizione + " della classifica con "
					+ stelle.get(utente) + " stelline!")).append("</social>");
		return "<" + tag + " nome=\"" + nome + "\" posizione=\"" + (posizione > 0 ? posizione : "") + "\" stelline=\""
				+ (posizione > 0 ? stelle.get(utente) : "") + "\">" + xml + "</" + tag + ">";
	}

	/** The prizes of the weekly ranking, by position. */
	private static Risposta premi() {
		Document dati = SuperServer.carica("classifiche.xml");
		StringBuilder lista = new StringBuilder("<p>Ogni settimana i primi della classifica settimanale vincono:</p><ol>");
		for (Element p : SuperServer.elementi(dati, "premio"))
			lista.append("<li>").append(SuperServer.esc(p.getTextContent())).append("</li>");
		return Risposta.html("Premi", lista + "</ol>");
	}
}
