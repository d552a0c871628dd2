/*
 * The server stand-in's user endpoints: temporary and password login, password reset,
 * registration, status, push token, terms, parent data, password change and logout.
 */
package superserver;

import java.util.UUID;

import org.w3c.dom.Element;

import superserver.SuperServer.Richiesta;
import superserver.SuperServer.Risposta;
import superserver.SuperServer.Utente;

class Utenti {

	static void registra(SuperServer s) {
		s.percorso("loginURLTemp", r -> loginTemporaneo(s, r));
		s.percorso("loginURL", r -> login(s, r));
		s.percorso("resetPassword", r -> resetPassword(s, r));
		s.percorso("registrazioneUtente", r -> registrazione(s, r));
		s.percorso("status", r -> status(s, r));
		s.percorso("impostaPush", r -> impostaPush(s, r));
		s.percorso("modificaTermini", r -> modificaTermini(s, r));
		s.percorso("cambiaDatiGenitore", r -> cambiaDatiGenitore(s, r));
		s.percorso("changePassword", r -> cambiaPassword(s, r));
		s.percorso("logoutURL", r -> logout(s, r));
	}

	/** A user seeded from the data file. */
	static Utente daDati(Element e) {
		Utente u = new Utente();
		u.nickname = e.getAttribute("nickname");
		u.password = e.getAttribute("password");
		u.avatar = e.getAttribute("avatar");
		u.stato = Integer.parseInt(e.getAttribute("stato"));
		u.stelline = Integer.parseInt(e.getAttribute("stelline"));
		u.dataNascita = e.getAttribute("dataNascita");
		u.sesso = e.getAttribute("sesso");
		u.cap = e.getAttribute("cap");
		u.nomeGenitore = e.getAttribute("nomeGenitore");
		u.cognomeGenitore = e.getAttribute("cognomeGenitore");
		u.mailGenitore = e.getAttribute("mailGenitore");
		u.flags = e.getAttribute("flags");
		u.messaggio = e.getAttribute("messaggio");
		return u;
	}

	/** The registered user of that nickname, or null: a temporary user may share it (it keeps it when it registers). */
	private static Utente registrato(SuperServer s, String nickname) {
		for (Utente u : s.utenti.values())
			if (u.stato != 0 && u.nickname.equalsIgnoreCase(nickname))
				return u;
		return null;
	}

	private static boolean nicknameOccupato(SuperServer s, String nickname, String tranneId) {
		Utente altro = registrato(s, nickname);
		return altro != null && !altro.id.equals(tranneId);
	}

	private static Risposta loginTemporaneo(SuperServer s, Richiesta r) {
		String nickname = r.get("nickname").trim();
		if (nickname.length() < 3)
			return SuperServer.risposta(false, "Nickname non valido.", null, "");
		if (nicknameOccupato(s, nickname, ""))
			return SuperServer.risposta(false, "Il nickname " + nickname + " e' gia' in uso.", null, "");
		Utente u = new Utente();
		u.nickname = nickname;
		u.avatar = r.get("avatar").isEmpty() ? "1" : r.get("avatar");
		u.dataNascita = r.get("dataNascita");
		u.stato = 0;
		s.aggiungi(u);
		return SuperServer.risposta(true, "", u, "<token>" + s.apriSessione(u) + "</token><id>" + u.id + "</id>");
	}

	private static Risposta login(SuperServer s, Richiesta r) {
		Utente u = registrato(s, r.get("nickname").trim());
		if (u == null || !u.password.equals(r.get("password")))
			return SuperServer.risposta(false, "Nickname o password non corretti.", null, "");
		return SuperServer.risposta(true, "", u, "<token>" + s.apriSessione(u) + "</token><id>" + u.id + "</id>");
	}

	/** Makes a new password and mails it to the parent: here the mail is printed. */
	private static Risposta resetPassword(SuperServer s, Richiesta r) {
		Utente u = registrato(s, r.get("nickname").trim());
		if (u == null)
			return SuperServer.risposta(false, "Il nickname " + r.get("nickname") + " non e' registrato.", null, "");
		u.password = UUID.randomUUID().toString().substring(0, 8);
		System.out.println("mail to " + u.mailGenitore + ": new password for " + u.nickname + ": " + u.password);
		return SuperServer.risposta(true, "Abbiamo inviato la nuova password all'indirizzo email del genitore.", null, "");
	}

	private static Risposta registrazione(SuperServer s, Richiesta r) {
		String nickname = r.get("nickname").trim();
		Utente vecchio = s.utenti.get(r.get("oldid"));
		if (nicknameOccupato(s, nickname, ""))
			return SuperServer.risposta(false, "Il nickname " + nickname + " e' gia' in uso.", null, "");
		if (r.get("password").length() < 3 || !r.get("emailGenitore").contains("@"))
			return SuperServer.risposta(false, "Dati di registrazione non validi.", null, "");
		Utente u = new Utente();
		u.nickname = nickname;
		u.avatar = r.get("avatar");
		u.dataNascita = r.get("dataNascita");
		u.password = r.get("password");
		u.cap = r.get("cap");
		u.sesso = r.get("sesso");
		u.nomeGenitore = r.get("nomeGenitore");
		u.cognomeGenitore = r.get("cognomeGenitore");
		u.mailGenitore = r.get("emailGenitore");
		u.flags = flags(r.get("accettazioneTermini"));
		u.stato = 1;
		if (vecchio != null && vecchio.stato == 0) {
			u.oldid = vecchio.id;
			u.stelline = vecchio.stelline;
			u.promemoria.putAll(vecchio.promemoria);
		}
		s.aggiungi(u);
		return SuperServer.risposta(true, "Registrazione completata.", u, "<token>" + s.apriSessione(u) + "</token><id>" + u.id + "</id>");
	}

	/** accettazioneTermini as three binary digits: personal data, double approval, conditions. */
	static String flags(String accettazione) {
		String binario = Integer.toBinaryString(accettazione.isEmpty() ? 0 : Integer.parseInt(accettazione) & 7);
		return "000".substring(binario.length()) + binario;
	}

	private static Risposta status(SuperServer s, Richiesta r) {
		Utente u = s.utente(r);
		if (u == null)
			return SuperServer.risposta(false, "Sessione non valida.", null, "<datiPersonali/><user status=\"\"/>");
		String dati = "<datiPersonali nickname=\"" + SuperServer.esc(u.nickname) + "\" avatar=\"" + SuperServer.esc(s.urlAvatar(u.avatar))
				+ "\" dataNascita=\"" + SuperServer.esc(u.dataNascita) + "\" sesso=\"" + SuperServer.esc(u.sesso) + "\" cap=\""
				+ SuperServer.esc(u.cap) + "\" nomeGenitore=\"" + SuperServer.esc(u.nomeGenitore) + "\" cognomeGenitore=\""
				+ SuperServer.esc(u.cognomeGenitore) + "\" mailGenitore=\"" + SuperServer.esc(u.mailGenitore)
				+ "\" flagsAccettazionePolicy=\"" + u.flags + "\"/>";
		return SuperServer.risposta(true, "", u, dati + s.elementoUtente(u));
	}

	private static Risposta impostaPush(SuperServer s, Richiesta r) {
		Utente u = s.utente(r);
		if (u == null)
			return SuperServer.risposta(false, "Sessione non valida.", null, "");
		u.pushToken = r.get("token");
		return SuperServer.risposta(true, "", u, "");
	}

	private static Risposta modificaTermini(SuperServer s, Richiesta r) {
		Utente u = s.utente(r);
		if (u == null)
			return SuperServer.risposta(false, "Sessione non valida.", null, "");
		u.flags = flags(r.get("accettazioneTermini"));
		return SuperServer.risposta(true, "Le tue preferenze sono state aggiornate.", u, "");
	}

	private static Risposta cambiaDatiGenitore(SuperServer s, Richiesta r) {
		Utente u = s.utente(r);
		if (u == null)
			return SuperServer.risposta(false, "Sessione non valida.", null, "");
		if (!r.get("mailGenitore").contains("@"))
			return SuperServer.risposta(false, "L'indirizzo email del genitore non e' valido.", u, "");
		u.nomeGenitore = r.get("nomeGenitore");
		u.cognomeGenitore = r.get("cognomeGenitore");
		u.mailGenitore = r.get("mailGenitore");
		if (u.stato == 4) {
			u.stato = 3;
			u.messaggio = "";
		}
		return SuperServer.risposta(true, "Abbiamo inviato una mail di conferma a " + u.mailGenitore + ".", u, "");
	}

	private static Risposta cambiaPassword(SuperServer s, Richiesta r) {
		Utente u = s.utente(r);
		if (u == null)
			return SuperServer.risposta(false, "Sessione non valida.", null, "");
		if (!u.password.equals(r.get("oldpassword")))
			return SuperServer.risposta(false, "La vecchia password non e' corretta.", u, "");
		u.password = r.get("newpassword");
		return SuperServer.risposta(true, "La password e' stata cambiata.", u, "");
	}

	private static Risposta logout(SuperServer s, Richiesta r) {
		Utente u = s.utente(r);
		s.sessioni.remove(r.get("UserID"));
		return SuperServer.risposta(u != null, u != null ? "" : "Sessione non valida.", null, "");
	}
}
