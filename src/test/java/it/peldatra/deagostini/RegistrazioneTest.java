/*
 * Walks the registration wizard from the login choice on phone and tablet, and checks its field
 * and consent checks and its handling of bad or late replies. Each step helper fills one screen,
 * taps its button and returns the next screen's view through vista, so the helpers must be chained
 * in wizard order: finoAZero, zero, data with avanti, due, then leggi for each of the three
 * documents. The full runs check what the server stored, the session the app now holds and the
 * status it shows. Other tests stop at a single step, or put a tablet step straight into the main
 * panel with passo, and change the server's routes to feed it empty, unreadable or delayed
 * replies.
 */
package it.peldatra.deagostini;

import static it.peldatra.deagostini.LoginTest.clicca;
import static it.peldatra.deagostini.LoginTest.errore;
import static it.peldatra.deagostini.Ambiente.scrivi;
import static it.peldatra.deagostini.LoginTest.vista;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import it.peldatra.deagostini.fragment.registrazione.RegistrazioneTabletSecondario;
import it.peldatra.deagostini.fragment.registrazione.RegistrazioneTabletDue;
import it.peldatra.deagostini.fragment.registrazione.RegistrazioneTabletTre;
import it.peldatra.deagostini.fragment.registrazione.ScegliLoginTablet;
import it.peldatra.deagostini.fragment.smartphone.registrazione.RegistrazioneSmartphoneDue;
import it.peldatra.deagostini.fragment.smartphone.registrazione.RegistrazioneSmartphoneFinale;
import it.peldatra.deagostini.fragment.smartphone.registrazione.RegistrazioneSmartphoneTre;
import it.peldatra.deagostini.fragment.smartphone.registrazione.RegistrazioneSmartphoneUno;
import it.peldatra.deagostini.fragment.smartphone.registrazione.RegistrazioneSmartphoneZero;
import it.peldatra.deagostini.oggetti.OggettoRegistrazione;
import it.peldatra.deagostini.tools.Controllore;
import superserver.SuperServer;
import superserver.SuperServer.Utente;

/** La registrazione completa dalla scelta del login, su telefono e tablet, e i suoi controlli. */
@RunWith(RobolectricTestRunner.class)
public class RegistrazioneTest {

	/**
	 * Per-test environment and server, replaced before and closed after each test.
	 */
	private Ambiente ambiente;

	@Before
	public void prepara() throws Exception {
		ambiente = new Ambiente();
	}

	@After
	public void chiudi() {
		ambiente.chiudi();
	}

	/** Dalla scelta del login fino al primo passo (dati del genitore). */
	private static View finoAZero(FragmentActivity a, String nickname) {
		// Picks the nickname on the login choice; registrati then opens the first step, the
		// parent's data.
		LoginTest.sceltaNickname(a, nickname);
		clicca(vista(a), R.id.registrati);
		assertTrue(Ambiente.principale(a) instanceof RegistrazioneSmartphoneZero);
		return vista(a);
	}

	private static View zero(FragmentActivity a, View v) {
		scrivi(v, R.id.nome_genitore, "Elena");
		scrivi(v, R.id.cognome_genitore, "Neri");
		scrivi(v, R.id.mail_genitore, "elena.neri@example.org");
		// With all three fields valid, continua moves on, so the view returned is the next step's.
		clicca(v, R.id.continua);
		return vista(a);
	}

	/** La data di nascita dal calendario che si apre toccando il campo. */
	private static void data(FragmentActivity a, View uno) {
		// The date field opens its picker on a touch down rather than a click, so a raw down event
		// is dispatched; the idle lets the dialog fragment show.
		uno.findViewById(R.id.data).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog d = (DatePickerDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
		// DatePicker months count from zero, so month 2 is the third month; the full run finds it
		// stored as month 3.
		d.updateDate(2010, 2, 5);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View due(FragmentActivity a, View v) {
		scrivi(v, R.id.password, "luna2010");
		scrivi(v, R.id.conferma_password, "luna2010");
		scrivi(v, R.id.cap, "40121");
		// The femmina choice is what the full run sees stored as sesso "F".
		clicca(v, R.id.femmina);
		clicca(v, R.id.continua);
		return vista(a);
	}

	/** Apre un documento dal suo rigo e lo chiude con OK, che abilita la sua scelta. */
	private static void leggi(View tre, int rigo) {
		clicca(tre, rigo);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View finoATre(FragmentActivity a, String nickname) {
		View uno = zero(a, finoAZero(a, nickname));
		data(a, uno);
		// avanti leaves the nickname step with its prefilled nickname and the date just set.
		clicca(uno, R.id.avanti);
		View tre = due(a, vista(a));
		leggi(tre, R.id.click_condizioni);
		leggi(tre, R.id.click_doppia);
		leggi(tre, R.id.click_tutela);
		return tre;
	}

	// ---- 4. registrazione completa ----

	private void registrazione(SuperActivity home) {
		View tre = finoATre(home, "Luna");
		if (home instanceof HomeTablet)
			assertTrue(Ambiente.secondario(home) instanceof RegistrazioneTabletSecondario);
		clicca(tre, R.id.acconsento_condizioni);
		clicca(tre, R.id.acconsento_doppia);
		clicca(tre, R.id.acconsento_dati);
		clicca(tre, R.id.continua);
		// The registration request answers asynchronously, so the final step is awaited before
		// entra is tapped.
		Ambiente.aspetta(() -> Ambiente.principale(home) instanceof RegistrazioneSmartphoneFinale);
		clicca(vista(home), R.id.entra);
		LoginTest.aspettaHome(home);
		Utente u = ambiente.server.perNickname("Luna");
		// The app's token maps, on the server, to the new user's id, so the app is logged in as
		// that user.
		assertEquals(u.id, ambiente.server.sessioni.get(LoginTest.token()));
		// One string checks every stored field at once, in the order they are joined here.
		assertEquals("2 elena.neri@example.org Elena Neri 2010-3-5 F 40121 luna2010 111", u.avatar + " " + u.mailGenitore + " "
				+ u.nomeGenitore + " " + u.cognomeGenitore + " " + u.dataNascita + " " + u.sesso + " " + u.cap + " " + u.password + " " + u.flags);
		// Status and user state are what the app keeps from the reply to the new account's login.
		assertEquals("1", Controllore.getInstance().getStatus().get("status"));
		assertEquals("IN MODERAZIONE", Controllore.getInstance().statoUtente);
	}

	@Test
	public void registrazioneSulTelefono() {
		registrazione(Ambiente.avvia(HomeSmartPhone.class));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void registrazioneSulTablet() {
		registrazione(Ambiente.avvia(HomeTablet.class));
	}

	// ---- controlli dei campi e dei consensi ----

	@Test
	public void ogniPassoFermaICampiVuotiONonValidi() {
		HomeSmartPhone home = Ambiente.avvia(HomeSmartPhone.class);
		View v = finoAZero(home, "Luna");
		// Submitting the empty step shows a toast instead of moving on.
		clicca(v, R.id.continua);
		assertEquals("Compila tutti i campi", ShadowToast.getTextOfLatestToast());
		scrivi(v, R.id.nome_genitore, "Elena");
		scrivi(v, R.id.cognome_genitore, "Neri");
		scrivi(v, R.id.mail_genitore, "elena.neri@");
		clicca(v, R.id.continua);
		assertEquals("La mail inserita non è in un formato corretto.", errore(v, R.id.mail_genitore));

		v = zero(home, v);
		assertTrue(Ambiente.principale(home) instanceof RegistrazioneSmartphoneUno);
		scrivi(v, R.id.nickname, "Luna");
		clicca(v, R.id.avanti);
		assertEquals("La data di nascita non è in un formato corretto.", errore(v, R.id.data));
		data(home, v);
		// Sixteen characters, one more than the fifteen allowed.
		scrivi(v, R.id.nickname, "Luna1234567890XY");
		clicca(v, R.id.avanti);
		assertEquals("Il nickname non può essere più lungo di 15 caratteri.", errore(v, R.id.nickname));
		scrivi(v, R.id.nickname, "Luna");
		clicca(v, R.id.avanti);

		v = vista(home);
		// Cleared because the same "fill all fields" toast was already shown above; without this
		// the assertion would pass even if no new toast appeared.
		ShadowToast.reset();
		clicca(v, R.id.continua);
		assertEquals("Compila tutti i campi", ShadowToast.getTextOfLatestToast());
		scrivi(v, R.id.password, "luna2010");
		// The two passwords differ in their last character, so the confirmation field gets the
		// mismatch error.
		scrivi(v, R.id.conferma_password, "luna2011");
		scrivi(v, R.id.cap, "40121");
		clicca(v, R.id.continua);
		assertEquals("La password inserita nei due campi non coincide.", errore(v, R.id.conferma_password));
		// Four characters, under the six-character minimum, with both fields matching so only the
		// length check fails.
		scrivi(v, R.id.password, "luna");
		scrivi(v, R.id.conferma_password, "luna");
		clicca(v, R.id.continua);
		assertEquals("La password inserita deve essere di almeno 6 caratteri.", errore(v, R.id.password));
		due(home, v);
		assertTrue(Ambiente.principale(home) instanceof RegistrazioneSmartphoneTre);
	}

	/** With no avatars from the server the arrows do nothing and the steps go on without one. */
	@Test
	public void senzaAvatarLeFrecceNonFannoNullaEIPassiProseguono() {
		// With the avatar list emptied, the arrows have nothing to move through, and the
		// registration object gets no avatar.
		ambiente.server.avatar.clear();
		HomeSmartPhone home = Ambiente.avvia(HomeSmartPhone.class);
		View uno = zero(home, finoAZero(home, "Luna"));
		clicca(uno, R.id.sinistra);
		clicca(uno, R.id.destra);
		data(home, uno);
		clicca(uno, R.id.avanti);
		assertTrue(Ambiente.principale(home) instanceof RegistrazioneSmartphoneDue);
		assertNull(Controllore.getInstance().getRegistrazione().get("avatar"));
	}

	/** A reply to the registration that is no XML (here an HTML page) is a network error. */
	@Test
	public void unaRispostaIlleggibileAllaRegistrazioneEUnErroreDiRete() {
		HomeSmartPhone home = Ambiente.avvia(HomeSmartPhone.class);
		View tre = finoATre(home, "Luna");
		// Points the registration address at the conditions document, so the reply is a page and
		// not the XML the app parses.
		Controllore.getInstance().getConfig().put("registrazioneUtente", Controllore.getInstance().getConfig().get("CONDIZIONI"));
		clicca(tre, R.id.acconsento_condizioni);
		clicca(tre, R.id.acconsento_doppia);
		clicca(tre, R.id.acconsento_dati);
		clicca(tre, R.id.continua);
		assertEquals("Si sono verificati degli errori di rete!", Ambiente.messaggioDialog());
		assertTrue(Ambiente.principale(home) instanceof RegistrazioneSmartphoneTre);
	}

	@Test
	public void senzaLeSceltePerITreDocumentiORifiutandoCondizioniODoppiaNonSiProsegue() {
		HomeSmartPhone home = Ambiente.avvia(HomeSmartPhone.class);
		View tre = zero(home, finoAZero(home, "Giulia"));
		data(home, tre);
		clicca(tre, R.id.avanti);
		tre = due(home, vista(home));
		clicca(tre, R.id.continua);
		assertTrue(Ambiente.messaggioDialog().startsWith("Per proseguire con la registrazione, occorre prendere visione"));
		// The consent is disabled until its document has been read.
		assertTrue(!tre.findViewById(R.id.acconsento_condizioni).isEnabled());
		leggi(tre, R.id.click_condizioni);
		leggi(tre, R.id.click_doppia);
		leggi(tre, R.id.click_tutela);
		// Refusing the conditions stops the step even with the other consents given.
		clicca(tre, R.id.non_acconsento_condizioni);
		clicca(tre, R.id.acconsento_doppia);
		clicca(tre, R.id.non_acconsento_dati);
		clicca(tre, R.id.continua);
		assertEquals("E' necessario accettare le Condizioni d'uso per proseguire con la registrazione.", Ambiente.messaggioDialog());
		clicca(tre, R.id.acconsento_condizioni);
		clicca(tre, R.id.non_acconsento_doppia);
		clicca(tre, R.id.continua);
		assertEquals("E' necessario accettare la Doppia Approvazione per proseguire con la registrazione.", Ambiente.messaggioDialog());
		// i dati personali rifiutati non fermano: qui ferma il server, per il nickname gia' preso
		clicca(tre, R.id.acconsento_doppia);
		// The earlier dialog is dismissed so messaggioDialog reads the server's reply and not the
		// old message.
		ShadowDialog.getLatestDialog().dismiss();
		clicca(tre, R.id.continua);
		assertEquals("Il nickname Giulia e' gia' in uso.", Ambiente.messaggioDialog());
		// The consents are still recorded on the registration object after the server refuses the
		// nickname.
		assertEquals("3", Controllore.getInstance().getRegistrazione().get("accettazioneTermini"));
		assertTrue(Ambiente.principale(home) instanceof RegistrazioneSmartphoneTre);
	}

	// ---- i passi del tablet ScegliLoginTablet e RegistrazioneTabletTre ----

	/** Mette il passo nel pannello principale del tablet, sulla pila di Back. */
	private static View passo(FragmentActivity a, Fragment passo) {
		// Replacing the main panel on the back stack lets onBackPressed remove the step again.
		a.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.contenitore_fragment_principale, passo).commit();
		return vista(a);
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void sulTabletLaSceltaSenzaAvatarIgnoraLeFrecceEProsegueSenza() {
		// The avatars route answers success with an empty list.
		ambiente.server.percorso("avatars", r -> SuperServer.risposta(true, "", null, "<avatars></avatars>"));
		HomeTablet home = Ambiente.avvia(HomeTablet.class);
		ScegliLoginTablet scelta = new ScegliLoginTablet();
		scelta.setRegistrazioneInApp(true);
		View v = passo(home, scelta);
		// Waits until the empty avatar list is loaded, so the arrows act on it and not on nothing
		// yet.
		Ambiente.aspetta(() -> Controllore.getInstance().getListaAvatar() != null);
		clicca(v, R.id.destra);
		clicca(v, R.id.sinistra);
		scrivi(v, R.id.nickname, "Luna2010");
		clicca(v, R.id.avanti);
		assertTrue(Ambiente.principale(home) instanceof RegistrazioneTabletDue);
		assertNull(Controllore.getInstance().getRegistrazione().get("avatar"));
	}

	/** L'ultimo passo del tablet con i due consensi dati e continua. */
	private static void continuaTre(HomeTablet home) {
		// A fresh registration object, because the step is shown without the earlier steps that
		// would fill it.
		Controllore.getInstance().setRegistrazione(new OggettoRegistrazione());
		View tre = passo(home, new RegistrazioneTabletTre());
		clicca(tre, R.id.acconsento_condizioni);
		clicca(tre, R.id.acconsento_dati);
		clicca(tre, R.id.continua);
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void sulTabletUnaPaginaDErroreAllaRegistrazioneEUnErroreDiRete() {
		// The registration route answers with an HTML error page instead of XML.
		ambiente.server.percorso("registrazioneUtente", r -> SuperServer.Risposta.html("Errore", "<p>Servizio non disponibile</p>"));
		HomeTablet home = Ambiente.avvia(HomeTablet.class);
		continuaTre(home);
		assertEquals("Si sono verificati degli errori di rete!", Ambiente.messaggioDialog());
		assertTrue(Ambiente.principale(home) instanceof RegistrazioneTabletTre);
	}

	/** La risposta alla registrazione arriva dopo che Back ha chiuso l'ultimo passo. */
	@Test
	@Config(qualifiers = "sw600dp")
	public void sulTabletLaRegistrazioneChiusaPrimaDellaRispostaNonSiBlocca() {
		// The latch holds the server's reply until after Back; the ten-second limit keeps the
		// server thread from waiting forever if countDown never runs.
		CountDownLatch cancello = new CountDownLatch(1);
		ambiente.server.percorso("registrazioneUtente", r -> {
			try {
				cancello.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			return SuperServer.risposta(false, "Dati di registrazione non validi.", null, "");
		});
		HomeTablet home = Ambiente.avvia(HomeTablet.class);
		continuaTre(home);
		// Back pops the last step while its request is still pending.
		home.onBackPressed();
		cancello.countDown();
		// Lets the released reply reach the app and be handled without its step.
		Ambiente.lascia();
		// An empty back stack shows the late reply pushed no screen.
		assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
	}
}
