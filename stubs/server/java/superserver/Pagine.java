/*
 * The server stand-in's web pages, from dati/pagine.xml: credits, partecipa (the contest, with
 * a file to send) and the games tab. The pages call the app's SuperInterface where that is
 * their purpose; a games address action/<link>*<orientation> asks the app to open <link> in
 * its own screen.
 */
package superserver;

import static superserver.SuperServer.esc;

import org.w3c.dom.Element;

import superserver.SuperServer.Richiesta;
import superserver.SuperServer.Risposta;

class Pagine {

	static void registra(SuperServer s) {
		s.percorso("credits", r -> credits());
		s.percorso("partecipa", r -> partecipa(r));
		s.percorso("giochi", r -> giochi(s, r));
	}

	private static Element dato(String tag) {
		return SuperServer.elementi(SuperServer.carica("pagine.xml"), tag).get(0);
	}

	/** Whether the partecipa page is open, from the data file. */
	static boolean partecipaAttiva() {
		return Boolean.parseBoolean(dato("partecipa").getAttribute("active"));
	}

	private static Risposta credits() {
		StringBuilder righe = new StringBuilder("<ul>");
		for (Element c : SuperServer.elementi(SuperServer.carica("pagine.xml"), "credit"))
			righe.append("<li>").append(esc(c.getAttribute("ruolo"))).append(": ").append(esc(c.getAttribute("nome"))).append("</li>");
		return Risposta.html("Credits", righe + "</ul><p><a href=\"mailto:redazione@example.org\">Scrivi alla redazione</a></p>");
	}

	/** The contest for the player of stato and nickname: temporary players (stato 0) register first. */
	private static Risposta partecipa(Richiesta r) {
		if (r.percorso.equals("invia"))
			return Risposta.html("Grazie!", "<p>Il tuo disegno e' arrivato alla redazione.</p>");
		if (!partecipaAttiva())
			return Risposta.html("Partecipa", "<p>Al momento non ci sono concorsi aperti.</p>");
		String corpo = "<p>Ciao " + esc(r.get("nickname")) + "! " + esc(dato("partecipa").getAttribute("titolo")) + "</p>";
		if (r.get("stato").isEmpty() || r.get("stato").equals("0"))
			corpo += "<p>Per partecipare devi essere registrato.</p>"
					+ "<button onclick=\"SuperInterface.registrazione('partecipa')\">Registrati</button>";
		else
			corpo += "<form method=\"post\" enctype=\"multipart/form-data\" action=\"partecipa/invia\">"
					+ "<input type=\"file\" name=\"disegno\" accept=\"image/*\"><input type=\"submit\" value=\"Invia\"></form>";
		return Risposta.html("Partecipa", corpo);
	}

	/** The games tab: the games, a quick game that ends with its stars, and the prize. */
	private static Risposta giochi(SuperServer s, Richiesta r) {
		if (r.percorso.endsWith(".mp4"))
			return new Risposta("video/mp4", new byte[64]);
		if (r.percorso.startsWith("gioco/"))
			return Risposta.html("Gioco " + r.percorso.substring(6), "<p>Buon divertimento!</p>");
		StringBuilder giochi = new StringBuilder("<ul>");
		for (Element g : SuperServer.elementi(SuperServer.carica("pagine.xml"), "gioco"))
			giochi.append("<li><a href=\"").append(s.base()).append("/giochi/action/").append(s.base()).append("/giochi/gioco/")
					.append(g.getAttribute("id")).append('*').append(g.getAttribute("orientamento")).append("\">")
					.append(esc(g.getAttribute("titolo"))).append("</a></li>");
		Element premio = dato("premio");
		String corpo = giochi + "</ul><h2>Gioco veloce</h2><p>Quante stelle ha l'orsa maggiore?</p>"
				+ "<button onclick=\"SuperInterface.chiamataStelline('10')\">Sette</button>"
				+ "<h2>" + esc(premio.getAttribute("titolo")) + "</h2>"
				+ "<button onclick=\"SuperInterface.condividi('" + esc(premio.getAttribute("testo")) + "')\">Condividi</button>"
				+ "<button onclick=\"SuperInterface.scaricaFoto('" + s.base() + "/img/" + premio.getAttribute("foto") + ".png')\">Scarica la foto</button>"
				+ "<button onclick=\"SuperInterface.scaricaVideo('" + s.base() + "/giochi/" + premio.getAttribute("video") + "')\">Scarica il video</button>"
				+ "<p>Non sei ancora registrato? <button onclick=\"SuperInterface.registrazione('giochi')\">Registrati</button></p>";
		return Risposta.html("Giochi", corpo);
	}
}
