/*
 * The server stand-in's TV schedule endpoints: the programmes on now and next, the week's
 * schedule by day, the user's reminders (set, removed and listed), computed from the weekly
 * schedule in dati/palinsesto.xml, the time of the request and the user's state.
 */
package superserver;

import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import superserver.SuperServer.Richiesta;
import superserver.SuperServer.Risposta;
import superserver.SuperServer.Utente;

public class Palinsesto {

	/** The clock that gives the time of each request; a test may fix it. */
	public static Clock orologio = Clock.systemDefaultZone();

	/** One airing of a series: the programme the app shows. */
	static class Programma {
		Element serie;
		LocalDateTime inizio;

		/** The episode's id: its series and its start, e.g. 10-202612180700. */
		String id() {
			return serie.getAttribute("id") + "-" + inizio.toString().replaceAll("[^0-9]", "");
		}

		String ora() {
			return inizio.toLocalTime().toString();
		}
	}

	static void registra(SuperServer s) {
		s.percorso("home", r -> home(s, r));
		s.percorso("epg", r -> epg(s, r));
		s.percorso("pianificaVisione", r -> pianificaVisione(s, r));
		s.percorso("listpushes", r -> listaPromemoria(s, r));
	}

	/** The programmes of one day, in order of time. */
	static List<Programma> programmi(LocalDate giorno) {
		Document dati = SuperServer.carica("palinsesto.xml");
		List<Programma> lista = new ArrayList<>();
		for (Element slot : SuperServer.elementi(dati, "slot")) {
			if (slot.getAttribute("giorni").indexOf((char) ('0' + giorno.getDayOfWeek().getValue())) < 0)
				continue;
			Programma p = new Programma();
			p.serie = serie(slot.getAttribute("serie"));
			p.inizio = giorno.atTime(LocalTime.parse(slot.getAttribute("ora")));
			lista.add(p);
		}
		lista.sort(Comparator.comparing(p -> p.inizio));
		return lista;
	}

	/** The series of the given id, or null. */
	static Element serie(String id) {
		for (Element serie : SuperServer.elementi(SuperServer.carica("palinsesto.xml"), "serie"))
			if (serie.getAttribute("id").equals(id))
				return serie;
		return null;
	}

	/** A program element with its series as the associated programme. */
	static String elemento(SuperServer s, Utente u, Programma p, String altri) {
		Element serie = p.serie;
		String tipo = u == null ? null : u.promemoria.get(p.id());
		if (tipo == null && u != null && u.promemoria.containsKey(serie.getAttribute("id")))
			tipo = u.promemoria.get(serie.getAttribute("id"));
		String immagine = s.base() + "/img/" + serie.getAttribute("immagine") + ".png";
		return "<program id=\"" + p.id() + "\" name=\"" + SuperServer.esc(serie.getAttribute("name")) + "\" hour=\"" + p.ora()
				+ "\" pianificato=\"" + (tipo != null) + "\" tipo=\"" + (tipo == null ? "" : tipo) + "\"" + altri + ">"
				+ "<associatedProgram id=\"" + serie.getAttribute("id") + "\" name=\"" + SuperServer.esc(serie.getAttribute("name"))
				+ "\" logo=\"" + s.base() + "/img/" + serie.getAttribute("logo") + ".png\" immagineGrande=\"" + immagine
				+ "\" immaginePiccola=\"" + immagine + "\" immagineScheda=\"" + immagine + "\" descrizione=\""
				+ SuperServer.esc(serie.getAttribute("descrizione")) + "\" secondscreen=\"" + serie.getAttribute("secondscreen")
				+ "\"/></program>";
	}

	/** The programme on now (the last one started) and the next one, from the time of the request. */
	private static Risposta home(SuperServer s, Richiesta r) {
		Utente u = s.utente(r);
		LocalDateTime adesso = LocalDateTime.now(orologio);
		List<Programma> vicini = new ArrayList<>(programmi(adesso.toLocalDate().minusDays(1)));
		vicini.addAll(programmi(adesso.toLocalDate()));
		vicini.addAll(programmi(adesso.toLocalDate().plusDays(1)));
		int prossimo = 0;
		while (!vicini.get(prossimo).inizio.isAfter(adesso))
			prossimo++;
		return SuperServer.risposta(true, "", u, elemento(s, u, vicini.get(prossimo - 1), "") + elemento(s, u, vicini.get(prossimo), "")
				+ s.elementoUtente(u));
	}

	/** Today and the six days after it, each with its programmes; passato marks those already over. */
	private static Risposta epg(SuperServer s, Richiesta r) {
		Utente u = s.utente(r);
		LocalDateTime adesso = LocalDateTime.now(orologio);
		StringBuilder giorni = new StringBuilder();
		for (int g = 0; g < 7; g++) {
			LocalDate giorno = adesso.toLocalDate().plusDays(g);
			List<Programma> lista = programmi(giorno);
			giorni.append("<day dayOfWeek=\"").append(giorno.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ITALIAN))
					.append(giorno.format(DateTimeFormatter.ofPattern(" dd/MM"))).append("\" date=\"").append(giorno).append("\"><programs>");
			for (int i = 0; i < lista.size(); i++) {
				boolean passato = i + 1 < lista.size() && !lista.get(i + 1).inizio.isAfter(adesso);
				giorni.append(elemento(s, u, lista.get(i), " passato=\"" + passato + "\""));
			}
			giorni.append("</programs></day>");
		}
		return SuperServer.risposta(true, "", u, "<epg>" + giorni + "</epg>" + s.elementoUtente(u));
	}

	/**
	 * Sets (azione 1) or removes (azione 2) a reminder of the user: tipo 1 one episode, by the
	 * programme's id; tipo 2 every episode, by the series' id.
	 */
	private static Risposta pianificaVisione(SuperServer s, Richiesta r) {
		Utente u = s.utente(r);
		if (u == null)
			return SuperServer.risposta(false, "Sessione non valida.", null, "");
		String id = r.get("id"), tipo = r.get("tipo");
		Element serie = serie(id.split("-")[0]);
		if (serie == null || !tipo.matches("[12]") || tipo.equals("1") != id.contains("-"))
			return SuperServer.risposta(false, "Programma non trovato.", u, "");
		String nome = serie.getAttribute("name");
		if (r.get("azione").equals("1")) {
			u.promemoria.put(id, tipo);
			return SuperServer.risposta(true, tipo.equals("1") ? "Ti avviseremo quando inizia " + nome + "."
					: "Ti avviseremo a ogni puntata di " + nome + ".", u, "");
		}
		u.promemoria.remove(id);
		return SuperServer.risposta(true, "Avviso per " + nome + " tolto.", u, "");
	}

	/** The user's reminders: single episodes (singoli) and whole series (completi), by time and id. */
	private static Risposta listaPromemoria(SuperServer s, Richiesta r) {
		Utente u = s.utente(r);
		StringBuilder singoli = new StringBuilder(), completi = new StringBuilder();
		Map<String, String> promemoria = new TreeMap<>(Comparator.comparing((String id) -> id.substring(id.indexOf('-') + 1)).thenComparing(id -> id));
		if (u != null)
			promemoria.putAll(u.promemoria);
		for (Map.Entry<String, String> e : promemoria.entrySet()) {
			String id = e.getKey();
			Element serie = serie(id.split("-")[0]);
			boolean singolo = e.getValue().equals("1");
			String ora = singolo ? LocalDateTime.parse(id.split("-")[1], DateTimeFormatter.ofPattern("yyyyMMddHHmm"))
					.format(DateTimeFormatter.ofPattern("dd/MM HH:mm")) : "sempre";
			(singolo ? singoli : completi).append("<push id=\"" + id + "\" tipo=\"" + e.getValue() + "\" titolo=\""
					+ SuperServer.esc(serie.getAttribute("name")) + "\" ora=\"" + ora + "\" immagine=\"" + s.base() + "/img/"
					+ serie.getAttribute("immagine") + ".png\"/>");
		}
		return SuperServer.risposta(u != null, u == null ? "Sessione non valida." : "", u,
				"<singoli>" + singoli + "</singoli><completi>" + completi + "</completi>" + s.elementoUtente(u));
	}
}
