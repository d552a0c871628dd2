/*
 * The server stand-in's TV schedule endpoints: the programmes on now and next, computed from
 * the weekly schedule in dati/palinsesto.xml and the time of the request.
 */
package superserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import superserver.SuperServer.Richiesta;
import superserver.SuperServer.Risposta;
import superserver.SuperServer.Utente;

class Palinsesto {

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
	}

	/** The programmes of one day, in order of time. */
	static List<Programma> programmi(LocalDate giorno) {
		Document dati = SuperServer.carica("palinsesto.xml");
		List<Programma> lista = new ArrayList<>();
		for (Element slot : SuperServer.elementi(dati, "slot")) {
			if (slot.getAttribute("giorni").indexOf((char) ('0' + giorno.getDayOfWeek().getValue())) < 0)
				continue;
			Programma p = new Programma();
			for (Element serie : SuperServer.elementi(dati, "serie"))
				if (serie.getAttribute("id").equals(slot.getAttribute("serie")))
					p.serie = serie;
			p.inizio = giorno.atTime(LocalTime.parse(slot.getAttribute("ora")));
			lista.add(p);
		}
		lista.sort(Comparator.comparing(p -> p.inizio));
		return lista;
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
		LocalDateTime adesso = LocalDateTime.now();
		List<Programma> vicini = new ArrayList<>(programmi(adesso.toLocalDate().minusDays(1)));
		vicini.addAll(programmi(adesso.toLocalDate()));
		vicini.addAll(programmi(adesso.toLocalDate().plusDays(1)));
		int prossimo = 0;
		while (!vicini.get(prossimo).inizio.isAfter(adesso))
			prossimo++;
		return SuperServer.risposta(true, "", u, elemento(s, u, vicini.get(prossimo - 1), "") + elemento(s, u, vicini.get(prossimo), "")
				+ s.elementoUtente(u));
	}
}
