/*
 * Tests Parser.getInstance() on XML replies written inline, checking what each parse method
 * returns and what it stores in the Controllore singleton: the config, the login flag and the home
 * object. Before each test the singleton's static instance field is set to null by reflection, so
 * state stored by an earlier parse is gone. Replies with success KO must come back as an Errore
 * holding the server's message. OK replies fill map-like objects read with get, with ordered lists
 * for programmes, days, rankings, notifications and timestamps.
 */
package it.peldatra.deagostini.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.peldatra.deagostini.oggetti.Config;
import it.peldatra.deagostini.oggetti.Epg;
import it.peldatra.deagostini.oggetti.Errore;
import it.peldatra.deagostini.oggetti.Evento;
import it.peldatra.deagostini.oggetti.Notifiche;
import it.peldatra.deagostini.oggetti.OggettoClassifica;
import it.peldatra.deagostini.oggetti.OggettoHome;
import it.peldatra.deagostini.oggetti.OggettoLogin;
import it.peldatra.deagostini.oggetti.OggettoMessage;
import it.peldatra.deagostini.oggetti.OggettoReload;
import it.peldatra.deagostini.oggetti.OggettoStatus;
import it.peldatra.deagostini.oggetti.TimeStamp;

/** The parsing rules that every screen rests on, on replies shaped as the server sends them. */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {

	private final Parser parser = Parser.getInstance();

	@Before
	public void controlloreNuovo() throws Exception {
		// Clearing the private static instance drops what earlier parses stored; the KO test then
		// expects getConfig to be null.
		Field istanza = Controllore.class.getDeclaredField("instance");
		istanza.setAccessible(true);
		istanza.set(null, null);
	}

	@Test
	public void laConfigurazioneRaccoglieChiaviAttributiVersioneLicenzaEMessaggio() throws Exception {
		// parsaConfig returns true on success; the config holds element texts by tag, an active
		// attribute as tag_active (partecipa_active), the version's current and minimum, licenza,
		// and the response's message.
		Object esito = parser.parsaConfig("<response success=\"OK\" message=\"ciao\"><config><home>http://s/home</home>"
				+ "<partecipa active=\"true\">http://s/partecipa</partecipa></config><version current=\"2.0\" minimum=\"1.0\"/>"
				+ "<licenza>chiave</licenza></response>");
		assertEquals(true, esito);
		Config config = Controllore.getInstance().getConfig();
		assertEquals("http://s/home", config.get("home"));
		assertEquals("http://s/partecipa", config.get("partecipa"));
		assertEquals("true", config.get("partecipa_active"));
		assertEquals("2.0", config.get("current"));
		assertEquals("1.0", config.get("minimum"));
		assertEquals("chiave", config.get("licenza"));
		assertEquals("ciao", config.get("message"));
	}

	@Test
	public void unaRispostaNonOkDaUnErroreColMessaggioDelServer() throws Exception {
		// A KO reply returns an Errore and stores no config; the same rule holds for home, EPG,
		// ranking and message replies.
		Object config = parser.parsaConfig("<response success=\"KO\" message=\"versione scaduta\"/>");
		assertEquals("versione scaduta", ((Errore) config).get("message"));
		assertNull(Controllore.getInstance().getConfig());
		String ko = "<response success=\"KO\" message=\"sessione\"/>";
		assertEquals("sessione", ((Errore) parser.parsaHome(ko)).get("message"));
		assertEquals("sessione", ((Errore) parser.parsaEPG(ko)).get("message"));
		assertEquals("sessione", ((Errore) parser.parsaClassifica(ko)).get("message"));
		assertEquals("sessione", ((Errore) parser.parsaMessage(ko)).get("message"));
	}

	@Test
	public void homeEdEpgRiempionoProgrammiAssociatiEUtente() throws Exception {
		String programma = "<program id=\"p1\" hour=\"07:00\"><associatedProgram id=\"10\" immagineGrande=\"g\"/></program>";
		// Two programmes, p1 and p2, keep their order; each nests its associated programme, and
		// the user element's attributes land on the home object itself.
		OggettoHome home = (OggettoHome) parser.parsaHome("<response success=\"OK\" message=\"\" userLogged=\"true\">" + programma
				+ programma.replace("p1", "p2") + "<user nickname=\"Giulia\" stelline=\"3\"/></response>");
		assertEquals(2, home.getListaProgram().size());
		assertEquals("p2", home.getListaProgram().getLast().get("id"));
		assertEquals("g", home.getListaProgram().getFirst().getProgrammaAssociato().get("immagineGrande"));
		assertEquals("Giulia", home.get("nickname"));
		// userLogged sets the Controllore's login flag, and the home object is stored there as the
		// very same instance.
		assertTrue(Controllore.getInstance().isUserLogged());
		assertSame(home, Controllore.getInstance().getOggettoHome());

		Epg epg = (Epg) parser.parsaEPG("<response success=\"OK\" message=\"\" userLogged=\"false\"><day dayOfWeek=\"Lunedi\"><programs>"
				+ programma + programma.replace("p1", "p2") + "</programs></day><user nickname=\"Giulia\"/></response>");
		// An EPG reply with userLogged false turns the flag off again; each day lists its
		// programmes in order, so get(1) is p2, whose associated id is 10.
		assertFalse(Controllore.getInstance().isUserLogged());
		assertEquals("Lunedi", epg.getListaGiorni().getFirst().get("dayOfWeek"));
		assertEquals(2, epg.getListaGiorni().getFirst().getListaProgrammi().size());
		assertEquals("10", epg.getListaGiorni().getFirst().getListaProgrammi().get(1).getProgrammaAssociato().get("id"));
		assertEquals("Giulia", epg.get("nickname"));
	}

	@Test
	public void laClassificaRinominaGliAttributiDiOgniClassifica() throws Exception {
		OggettoClassifica classifica = (OggettoClassifica) parser.parsaClassifica("<response success=\"OK\" message=\"\">"
				+ "<classificaGlobale posizione=\"4\" stelline=\"90\" nome=\"Tutti\"><item nickname=\"A\" posizione=\"1\"/>"
				+ "<item nickname=\"B\" posizione=\"2\"/><social>sono quarto</social></classificaGlobale>"
				+ "<classificaSettimanale posizione=\"2\" stelline=\"9\" nome=\"Settimana\"><item nickname=\"C\" posizione=\"1\"/>"
				+ "<social>sono secondo</social></classificaSettimanale><user nickname=\"Giulia\"/></response>");
		// Each ranking's attributes get a suffix: posizione becomes posizione_globale or
		// posizione_settimanale, nome becomes nomeGlobale or nomeSettimanale, and the social text
		// becomes social_globale or social_settimanale.
		assertEquals("4", classifica.get("posizione_globale"));
		assertEquals("90", classifica.get("stelline_globale"));
		assertEquals("Tutti", classifica.get("nomeGlobale"));
		assertEquals("2", classifica.get("posizione_settimanale"));
		assertEquals("9", classifica.get("stelline_settimanale"));
		assertEquals("Settimana", classifica.get("nomeSettimanale"));
		assertEquals("sono quarto", classifica.get("social_globale"));
		assertEquals("sono secondo", classifica.get("social_settimanale"));
		assertEquals("B", classifica.getClassificaGlobale().get(1).get("nickname"));
		assertEquals(1, classifica.getClassificaSettimanale().size());
		assertEquals("Giulia", classifica.get("nickname"));
	}

	@Test
	public void statoLoginMessaggioNotificheERicaricaRiempionoILoroOggetti() throws Exception {
		// datiPersonali and user attributes merge into one status map.
		OggettoStatus status = parser.parsaStatus("<response success=\"OK\"><datiPersonali cap=\"20121\" flagsAccettazionePolicy=\"111\"/>"
				+ "<user status=\"5\" nickname=\"Giulia\"/></response>");
		assertEquals("20121", status.get("cap"));
		assertEquals("5", status.get("status"));

		// Login keeps the success attribute and the token's text.
		OggettoLogin login = parser.parsaLogin("<response success=\"OK\" message=\"\"><token>abc</token></response>");
		assertEquals("OK", login.get("success"));
		assertEquals("abc", login.get("token"));

		OggettoMessage messaggio = (OggettoMessage) parser.parsaMessage("<response success=\"OK\" message=\"\"><messagebox>Alza il volume</messagebox></response>");
		assertEquals("Alza il volume", messaggio.get("messagebox"));

		Notifiche notifiche = parser.parsaNotifiche("<response><singoli><push id=\"p1\" tipo=\"1\"/></singoli>"
				+ "<completi><push id=\"10\" tipo=\"2\"/><push id=\"11\" tipo=\"2\"/></completi><user nickname=\"Giulia\"/></response>");
		// Pushes from singoli and completi go into one list, singoli first: one plus two gives
		// three, the last being id 11 from completi.
		assertEquals(3, notifiche.getListaNotifiche().size());
		assertEquals("11", notifiche.getListaNotifiche().getLast().get("id"));
		assertEquals("Giulia", notifiche.get("nickname"));

		OggettoReload reload = parser.parsaReload("<response success=\"OK\" message=\"\"><reload><background active=\"true\">http://s/b.png</background>"
				+ "<intro active=\"false\" time=\"5\" delay=\"1\" onresume=\"true\">http://s/i.mp4</intro></reload></response>");
		// Reload stores each element's text under link, beside that element's attributes.
		assertEquals("http://s/b.png", reload.getBackground().get("link"));
		assertEquals("true", reload.getBackground().get("active"));
		assertEquals("5", reload.getIntro().get("time"));
		assertEquals("http://s/i.mp4", reload.getIntro().get("link"));
	}

	@Test
	public void gliEventiAppiattisconoPubblicitaChiamateEChiamata() throws Exception {
		// Each timestamp becomes one flat map: the children of adv and its calls (link, chiamante)
		// or of call (image, postmessage) are lifted to the timestamp's own keys.
		Evento evento = parser.parsaListaEventi("<response><timestamp><time>0</time><link>http://s/a</link><eventID>2</eventID></timestamp>"
				+ "<timestamp><time>30</time><adv><link>http://s/v.mp4</link><calls><chiamante>Super</chiamante></calls></adv></timestamp>"
				+ "<timestamp><time>60</time><call><image>http://s/c.png</image><postmessage>Ciao</postmessage></call></timestamp></response>");
		assertEquals(3, evento.getListaTimeStamp().size());
		TimeStamp pubblicita = evento.getListaTimeStamp().get(1);
		assertEquals("30", pubblicita.get("time"));
		assertEquals("http://s/v.mp4", pubblicita.get("link"));
		assertEquals("Super", pubblicita.get("chiamante"));
		TimeStamp chiamata = evento.getListaTimeStamp().get(2);
		assertEquals("http://s/c.png", chiamata.get("image"));
		assertEquals("Ciao", chiamata.get("postmessage"));
	}
}
