/*
 * Stand-in for the app's server, which can't be had here. A small HTTP server on the JDK's
 * HttpServer that answers in the XML that the app's Parser and screens read, computed from the
 * request and from its own state (users, sessions by token, reminders), which it seeds from the
 * data files under stubs/server/dati. It runs on its own (java ... superserver.SuperServer PORT)
 * or in-process from the tests. Every URL in its config points back to itself.
 */
package superserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SuperServer {

	/** Where the data files are read from; a setting may move it. */
	static final File DATI = new File(System.getProperty("superserver.dati", "stubs/server/dati"));

	/** One request: its path, after the first segment, and its query and form parameters. */
	public static class Richiesta {
		public final String percorso;
		public final Map<String, String> parametri;

		Richiesta(String percorso, Map<String, String> parametri) {
			this.percorso = percorso;
			this.parametri = parametri;
		}

		public String get(String nome) {
			String valore = parametri.get(nome);
			return valore == null ? "" : valore;
		}
	}

	/** One answer: its content type and body. */
	public static class Risposta {
		final String tipo;
		final byte[] corpo;

		Risposta(String tipo, byte[] corpo) {
			this.tipo = tipo;
			this.corpo = corpo;
		}

		public static Risposta xml(String xml) {
			return new Risposta("text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
		}

		public static Risposta html(String titolo, String corpo) {
			String pagina = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(titolo) + "</title></head><body><h1>"
					+ esc(titolo) + "</h1>" + corpo + "</body></html>";
			return new Risposta("text/html; charset=utf-8", pagina.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** A user of the app, temporary or registered. */
	public static class Utente {
		public String id, nickname, avatar = "1", dataNascita = "", password = "", sesso = "", cap = "";
		public String nomeGenitore = "", cognomeGenitore = "", mailGenitore = "", flags = "000", oldid = "", pushToken = "";
		/** 0 temporary, 1 in moderation, 2 moderation refused, 3 awaiting the parent, 4 parent refused, 5 registered, 6 registered, not logged in. */
		public int stato = 0;
		public int stelline = 0;
		public String messaggio = "";
		/** The user's reminders: programme or series id to tipo (1 one episode, 2 every episode). */
		public final Map<String, String> promemoria = new ConcurrentHashMap<>();
	}

	private final HttpServer http;
	private final Map<String, Function<Richiesta, Risposta>> percorsi = new LinkedHashMap<>();
	public final Map<String, Utente> utenti = new ConcurrentHashMap<>();
	public final Map<String, String> sessioni = new ConcurrentHashMap<>();
	public final List<Element> avatar = new ArrayList<>();

	public SuperServer(int porta) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		http.createContext("/", this::gestisci);
		percorsi.put("xml", r -> config());
		percorsi.put("reload", r -> reload());
		percorsi.put("avatars", r -> avatars());
		percorsi.put("img", r -> immagine(r.percorso));
		Utenti.registra(this);
		Palinsesto.registra(this);
		Classifiche.registra(this);
		Documenti.registra(this);
		Pagine.registra(this);
		Sincronizzazione.registra(this);
		for (Element e : elementi(carica("utenti.xml"), "utente"))
			aggiungi(Utenti.daDati(e));
		avatar.addAll(elementi(carica("avatar.xml"), "avatar"));
	}

	public static void main(String[] args) throws IOException {
		SuperServer server = new SuperServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		server.avvia();
		System.out.println("Server on " + server.base());
	}

	public void avvia() {
		http.start();
	}

	public void ferma() {
		http.stop(0);
	}

	public String base() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** Routes the first path segment (e.g. /home) to its handler. */
	public void percorso(String nome, Function<Richiesta, Risposta> gestore) {
		percorsi.put(nome, gestore);
	}

	private void gestisci(HttpExchange scambio) throws IOException {
		Risposta risposta;
		int codice = 200;
		try {
			String path = scambio.getRequestURI().getRawPath();
			String[] parti = path.substring(1).split("/", 2);
			Map<String, String> parametri = new LinkedHashMap<>();
			leggiParametri(scambio.getRequestURI().getRawQuery(), parametri);
			leggiParametri(new String(scambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), parametri);
			Function<Richiesta, Risposta> gestore = percorsi.get(parti[0]);
			if (gestore == null) {
				codice = 404;
				risposta = Risposta.html("Non trovato", "<p>" + esc(path) + "</p>");
			} else {
				risposta = gestore.apply(new Richiesta(parti.length > 1 ? URLDecoder.decode(parti[1], StandardCharsets.UTF_8) : "", parametri));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			codice = 500;
			risposta = Risposta.html("Errore", "<p>" + esc(String.valueOf(e)) + "</p>");
		}
		scambio.getResponseHeaders().set("Content-Type", risposta.tipo);
		scambio.sendResponseHeaders(codice, risposta.corpo.length);
		try (OutputStream out = scambio.getResponseBody()) {
			out.write(risposta.corpo);
		}
	}

	private static void leggiParametri(String testo, Map<String, String> parametri) {
		if (testo == null || testo.isEmpty())
			return;
		for (String coppia : testo.split("&")) {
			int uguale = coppia.indexOf('=');
			if (uguale > 0)
				parametri.put(URLDecoder.decode(coppia.substring(0, uguale), StandardCharsets.UTF_8),
						URLDecoder.decode(coppia.substring(uguale + 1), StandardCharsets.UTF_8));
		}
	}

	// ---- state ----

	public void aggiungi(Utente utente) {
		if (utente.id == null)
			utente.id = String.valueOf(utenti.size() + 1);
		utenti.put(utente.id, utente);
	}

	public Utente perNickname(String nickname) {
		for (Utente u : utenti.values())
			if (u.nickname.equalsIgnoreCase(nickname))
				return u;
		return null;
	}

	/** Opens a session for the user and answers its new token. */
	public String apriSessione(Utente utente) {
		String token = UUID.randomUUID().toString();
		sessioni.put(token, utente.id);
		return token;
	}

	/** The user of the request's UserID token, or null when the token has no session. */
	public Utente utente(Richiesta r) {
		String id = sessioni.get(r.get("UserID"));
		return id == null ? null : utenti.get(id);
	}

	public String urlAvatar(String id) {
		for (Element a : avatar)
			if (a.getAttribute("id").equals(id))
				return base() + "/img/" + a.getAttribute("colore") + ".png";
		return "";
	}

	// ---- XML helpers ----

	public static String esc(String testo) {
		return testo == null ? "" : testo.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A response element with success and message attributes around the given body. */
	public static Risposta risposta(boolean ok, String messaggio, Utente utente, String corpo) {
		return Risposta.xml("<response success=\"" + (ok ? "OK" : "KO") + "\" message=\"" + esc(messaggio) + "\" userLogged=\""
				+ (utente != null) + "\">" + corpo + "</response>");
	}

	/** The user element that most replies carry. */
	public String elementoUtente(Utente u) {
		if (u == null)
			return "<user nickname=\"\" stelline=\"0\" avatar=\"\" id=\"\"/>";
		return "<user id=\"" + esc(u.id) + "\" nickname=\"" + esc(u.nickname) + "\" stelline=\"" + u.stelline + "\" avatar=\""
				+ esc(urlAvatar(u.avatar)) + "\" status=\"" + u.stato + "\" message=\"" + esc(u.messaggio) + "\"/>";
	}

	public static org.w3c.dom.Document carica(String nome) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(DATI, nome));
		} catch (Exception e) {
			throw new IllegalStateException("data file " + nome, e);
		}
	}

	public static List<Element> elementi(org.w3c.dom.Document doc, String tag) {
		List<Element> lista = new ArrayList<>();
		NodeList nodi = doc.getElementsByTagName(tag);
		for (int i = 0; i < nodi.getLength(); i++)
			lista.add((Element) nodi.item(i));
		return lista;
	}

	// ---- config, reload, avatars, images ----

	private Risposta config() {
		String b = base();
		StringBuilder chiavi = new StringBuilder();
		for (String chiave : percorsi.keySet())
			if (!chiave.equals("xml") && !chiave.equals("img") && !chiave.equals("partecipa") && !chiave.equals("events"))
				chiavi.append('<').append(chiave).append('>').append(b).append('/').append(chiave).append("</").append(chiave).append('>');
		if (percorsi.containsKey("events"))
			chiavi.append("<events>").append(b).append("/events/[id]/[time]</events>");
		if (percorsi.containsKey("partecipa"))
			chiavi.append("<partecipa active=\"").append(Pagine.partecipaAttiva()).append("\">").append(b).append("/partecipa</partecipa>");
		return Risposta.xml("<response success=\"OK\" message=\"\"><config>" + chiavi + "</config><version current=\"1.0\" minimum=\"1.0\"/><licenza></licenza></response>");
	}

	private Risposta reload() {
		Element sfondo = elementi(carica("reload.xml"), "background").get(0);
		Element intro = elementi(carica("reload.xml"), "intro").get(0);
		String colore = sfondo.getAttribute("colore");
		return risposta(true, "", null, "<reload><background active=\"" + sfondo.getAttribute("active") + "\">"
				+ (colore.isEmpty() ? "" : base() + "/img/" + colore + ".png") + "</background><intro active=\"" + intro.getAttribute("active")
				+ "\" time=\"" + intro.getAttribute("time") + "\" delay=\"" + intro.getAttribute("delay") + "\" onresume=\""
				+ intro.getAttribute("onresume") + "\">" + esc(intro.getTextContent()) + "</intro></reload>");
	}

	private Risposta avatars() {
		StringBuilder lista = new StringBuilder("<avatars>");
		for (Element a : avatar) {
			String url = urlAvatar(a.getAttribute("id"));
			lista.append("<avatar id=\"").append(a.getAttribute("id")).append("\" immagine_grande=\"").append(url)
					.append("\" immagine_piccola=\"").append(url).append("\"/>");
		}
		return risposta(true, "", null, lista + "</avatars>");
	}

	/** A solid square PNG in the colour that the file name gives, e.g. /img/F7941D.png. */
	private static Risposta immagine(String nome) {
		int colore = Integer.parseInt(nome.replace(".png", ""), 16);
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 64; y++)
				img.setRGB(x, y, colore);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return new Risposta("image/png", out.toByteArray());
	}
}
