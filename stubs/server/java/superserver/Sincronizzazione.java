/*
 * The server stand-in's TV sync endpoints: the notice before a user's first sync, the timestamps
 * of a watermark content id and the pages they open, from dati/eventi.xml.
 */
package superserver;

import java.io.StringWriter;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.NodeList;
import org.w3c.dom.Element;

import superserver.SuperServer.Richiesta;
import superserver.SuperServer.Risposta;
import superserver.SuperServer.Utente;

class Sincronizzazione {

	static void registra(SuperServer s) {
		Set<String> avvisati = ConcurrentHashMap.newKeySet();
		s.percorso("sync_message", r -> messaggio(s, r, avvisati));
		s.percorso("events", r -> eventi(s, r));
		s.percorso("contenuti", r -> pagina(s, r));
	}

	/** The notice of the data file on a user's first sync, then empty (the app starts at once). */
	private static Risposta messaggio(SuperServer s, Richiesta r, Set<String> avvisati) {
		Utente u = s.utente(r);
		String testo = SuperServer.elementi(SuperServer.carica("eventi.xml"), "messaggio").get(0).getTextContent();
		boolean primo = avvisati.add(u == null ? r.get("UserID") : u.id);
		return SuperServer.risposta(true, "", u, "<messagebox>" + SuperServer.esc(primo ? testo : "") + "</messagebox>");
	}

	/** events/[id]/[time]: the timestamps of the content id, with links to this stand-in. */
	private static Risposta eventi(SuperServer s, Richiesta r) {
		String id = r.percorso.split("/")[0];
		for (Element evento : SuperServer.elementi(SuperServer.carica("eventi.xml"), "evento"))
			if (evento.getAttribute("id").equals(id)) {
				StringBuilder corpo = new StringBuilder();
				NodeList timestamp = evento.getElementsByTagName("timestamp");
				for (int i = 0; i < timestamp.getLength(); i++)
					corpo.append(testo((Element) timestamp.item(i)).replace("{base}", s.base()));
				return SuperServer.risposta(true, "", s.utente(r), "<event id=\"" + id + "\" name=\""
						+ SuperServer.esc(evento.getAttribute("name")) + "\">" + corpo + "</event>");
			}
		return SuperServer.risposta(false, "Contenuto " + id + " sconosciuto.", s.utente(r), "");
	}

	/** contenuti/NOME: a page of the data file, greeting the user of the link's token. */
	private static Risposta pagina(SuperServer s, Richiesta r) {
		String id = s.sessioni.get(r.get("token"));
		Utente u = id == null ? null : s.utenti.get(id);
		for (Element p : SuperServer.elementi(SuperServer.carica("eventi.xml"), "pagina"))
			if (p.getAttribute("nome").equals(r.percorso))
				return Risposta.html(p.getAttribute("titolo"), "<p>" + (u == null ? "" : "Ciao " + SuperServer.esc(u.nickname) + "! ")
						+ SuperServer.esc(p.getTextContent()) + "</p>");
		return Risposta.html("Non trovato", "<p>" + SuperServer.esc(r.percorso) + "</p>");
	}

	private static String testo(Element e) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(e), new StreamResult(out));
			return out.toString();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}
}
