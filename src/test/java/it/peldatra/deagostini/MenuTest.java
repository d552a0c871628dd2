/*
 * Robolectric tests of the side menu on the logged-in home. They cover the personal data across
 * four steps up to the consents, the parent's data, password change, logout and opening and
 * closing the guide, mostly on both the phone and the tablet activity. Each test logs in a fixture
 * user with Ambiente.accedi, drives the UI with the helpers below and answers alerts through
 * rispondi. It then checks both the screen and the users and sessions held by the test server. A
 * fresh Ambiente is created before each test and closed after it.
 */
package it.peldatra.deagostini;

import static it.peldatra.deagostini.Ambiente.testo;
import static it.peldatra.deagostini.Ambiente.scrivi;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static it.peldatra.deagostini.Ambiente.accedi;
import static it.peldatra.deagostini.Ambiente.aspetta;
import static it.peldatra.deagostini.Ambiente.principale;
import static it.peldatra.deagostini.Ambiente.secondario;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import it.peldatra.deagostini.fragment.FragmentHome;
import it.peldatra.deagostini.fragment.registrazione.ScegliLoginTabletSecondario;
import it.peldatra.deagostini.fragment.smartphone.FragmentHomeSmartphone;
import it.peldatra.deagostini.fragment.smartphone.registrazione.ScegliLoginSmartphone;
import it.peldatra.deagostini.tools.Controllore;

/** The side menu: personal data, parent's data, password, logout, and the guide. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	private Ambiente ambiente;

	@Before
	public void prepara() throws Exception {
		ambiente = new Ambiente();
	}

	@After
	public void chiudi() {
		ambiente.chiudi();
	}

	// ---- helpers (voce and clic also serve PagineWebTest) ----

	/** Opens the side menu and taps the entry, as a user can: both must be on screen and enabled. */
	static void voce(Activity home, int id) {
		clic(home.findViewById(R.id.menu));
		clic(home.findViewById(id));
	}

	/** Taps a view that must be on screen and enabled. */
	static void clic(View v) {
		assertTrue(shadowOf(v).checkedPerformClick());
		// Idling runs what the click posted before the next step reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for an alert on screen, answers it with the button and returns its message. */
	static String rispondi(int bottone) {
		// The alert may come from a server reply that arrives later. The isShowing check also
		// skips an alert that is still the latest but was already answered.
		aspetta(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is read before the click, because the click dismisses the dialog.
		String messaggio = shadowOf(dialog).getMessage().toString();
		dialog.getButton(bottone).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return messaggio;
	}

	/**
	 * Either home fragment counts, so the check holds for both activity types.
	 */
	private static boolean inHome(SuperActivity home) {
		Fragment f = principale(home);
		return f instanceof FragmentHomeSmartphone || f instanceof FragmentHome;
	}

	private static String token(Activity home) {
		return home.getSharedPreferences("SUPER_PREFERENCES", Context.MODE_PRIVATE).getString("token", null);
	}

	private static View dialogo(SuperActivity home, String tag) {
		// Works only while a DialogFragment with that tag is attached. If none exists, getView is
		// called on null.
		return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag)).getView();
	}

	/** Logs in from the login screen on show (the choice, or the password screen after a refusal). */
	private static void entra(SuperActivity home, String nickname, String password) {
		// The choice sits in the secondary panel on the tablet and in the main one on the phone.
		// The password screen, though, always opens in the main panel.
		Fragment scelta = home instanceof HomeTablet ? secondario(home) : principale(home);
		if (scelta instanceof ScegliLoginSmartphone || scelta instanceof ScegliLoginTabletSecondario)
			scelta.getView().findViewById(R.id.gia_registrato_layout).performClick();
		View login = principale(home).getView();
		scrivi(login, R.id.nickname, nickname);
		scrivi(login, R.id.password, password);
		// The click is not followed by idling. Callers wait for the outcome through rispondi or
		// aspetta.
		login.findViewById(R.id.entra).performClick();
	}

	// ---- 1. personal data ----

	@Test
	public void datiPersonaliSulTelefono() {
		datiPersonali(HomeSmartPhone.class);
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void datiPersonaliSulTablet() {
		datiPersonali(HomeTablet.class);
	}

	private void datiPersonali(Class<? extends SuperActivity> classe) {
		SuperActivity home = accedi(classe, "Giulia", "stella12");
		voce(home, R.id.dati_personali);
		View passo = principale(home).getView();
		assertEquals("Rossi", testo(passo, R.id.cognome_genitore));
		// The leading space is part of the status text as shown.
		assertEquals(" REGISTRATO", testo(passo, R.id.status_utente));
		// Every button replaces the step, so the view is fetched again each time. The four steps
		// show parent's surname and status, date of birth, postcode and sex, and finally the
		// consents.
		passo.findViewById(R.id.continua).performClick();
		passo = principale(home).getView();
		assertEquals("12/03/2006", testo(passo, R.id.data));
		passo.findViewById(R.id.avanti).performClick();
		passo = principale(home).getView();
		assertEquals("20121", testo(passo, R.id.cap));
		assertTrue(((RadioButton) passo.findViewById(R.id.femmina)).isChecked());
		passo.findViewById(R.id.continua).performClick();
		passo = principale(home).getView();
		RadioButton acconsento = passo.findViewById(R.id.acconsento_dati), nonAcconsento = passo.findViewById(R.id.non_acconsento_dati);
		assertTrue(acconsento.isChecked());
		// Refusing personal data asks for confirmation. The negative answer must put the radio
		// back on consent.
		nonAcconsento.performClick();
		assertEquals("Tutela dati personali è stata modificata. Vuoi inviare la modifica?", rispondi(BUTTON_NEGATIVE));
		assertTrue(acconsento.isChecked());
		nonAcconsento.performClick();
		// Confirming sends the change, and a second alert reports the update.
		rispondi(BUTTON_POSITIVE);
		assertEquals("Le tue preferenze sono state aggiornate.", rispondi(BUTTON_POSITIVE));
		// The flags go from 111 to 011, so the first digit is the personal-data consent just
		// refused. The wait covers both the home screen and the client status.
		aspetta(() -> inHome(home) && "011".equals(Controllore.getInstance().getStatus().get("flagsAccettazionePolicy")));
		assertEquals("011", ambiente.server.perNickname("Giulia").flags);
	}

	/** From the menu to the consents, the fourth step of the personal data. */
	private static View consensi(SuperActivity home) {
		voce(home, R.id.dati_personali);
		// Same path as datiPersonali, without the checks on each step.
		principale(home).getView().findViewById(R.id.continua).performClick();
		principale(home).getView().findViewById(R.id.avanti).performClick();
		principale(home).getView().findViewById(R.id.continua).performClick();
		return principale(home).getView();
	}

	/** Stored flags "001": personal data and double approval refused, each shown as refused. */
	@Test
	public void iConsensiRifiutatiSiVedonoRifiutati() {
		// Set before accedi, so the status received at login carries the refused flags.
		ambiente.server.perNickname("Giulia").flags = "001";
		View passo = consensi(accedi(HomeSmartPhone.class, "Giulia", "stella12"));
		assertTrue(((RadioButton) passo.findViewById(R.id.non_acconsento_dati)).isChecked());
		assertTrue(((RadioButton) passo.findViewById(R.id.non_acconsento_doppia)).isChecked());
	}

	/** A reply to the consent change that is no XML (here an HTML page) is a network error. */
	@Test
	public void unaRispostaIlleggibileAlConsensoEUnErroreDiRete() {
		SuperActivity home = accedi(HomeSmartPhone.class, "Giulia", "stella12");
		View passo = consensi(home);
		// Points modificaTermini at the CONDIZIONI address from the same config, so the change
		// request receives that page instead of XML.
		Controllore.getInstance().getConfig().put("modificaTermini", Controllore.getInstance().getConfig().get("CONDIZIONI"));
		passo.findViewById(R.id.non_acconsento_dati).performClick();
		rispondi(BUTTON_POSITIVE);
		assertEquals("Si sono verificati degli errori di rete!", rispondi(BUTTON_POSITIVE));
		// The server flags stay 111, since the request never reached the route that changes them.
		assertEquals("111", ambiente.server.perNickname("Giulia").flags);
	}

	// ---- 2. parent's data ----

	@Test
	public void datiGenitoreSulTelefono() {
		datiGenitore(HomeSmartPhone.class);
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void datiGenitoreSulTablet() {
		datiGenitore(HomeTablet.class);
	}

	private void datiGenitore(Class<? extends SuperActivity> classe) {
		SuperActivity home = accedi(classe, "Sara", "gatto77");
		// This user's login first shows the message stored for it on the server. That alert must
		// be answered before the menu can be used.
		assertEquals(ambiente.server.perNickname("Sara").messaggio, rispondi(BUTTON_POSITIVE));
		voce(home, R.id.dati_genitore);
		View dialogo = dialogo(home, "DATI_GENITORE_DIALOG");
		assertEquals("Luisa", testo(dialogo, R.id.nome_genitore));
		// Only the email is changed. OK sends it, and the confirmation quotes the new address.
		scrivi(dialogo, R.id.mail_genitore, "luisa@example.org");
		dialogo.findViewById(R.id.pin_ok_button).performClick();
		assertEquals("Abbiamo inviato una mail di conferma a luisa@example.org.", rispondi(BUTTON_POSITIVE));
		// The wait ends when the state is waiting for the parent's acceptance, and the status must
		// then hold the new email.
		aspetta(() -> "IN ACCETTAZIONE GENITORE".equals(Controllore.getInstance().statoUtente));
		assertEquals("luisa@example.org", Controllore.getInstance().getStatus().get("mailGenitore"));
	}

	/** The dialog's checks stop at the first bad field and send nothing. */
	@Test
	public void datiGenitoreNonValidiNonPartono() {
		SuperActivity home = accedi(HomeSmartPhone.class, "Sara", "gatto77");
		rispondi(BUTTON_POSITIVE);
		voce(home, R.id.dati_genitore);
		View dialogo = dialogo(home, "DATI_GENITORE_DIALOG");
		// Each row holds name, surname, email and the expected error, and row c puts its bad value
		// in field c. For row 1 the surname has two letters, so the error must appear on
		// cognome_genitore, which is campi[1].
		String[][] casi = { { "Al", "Verdi", "a@b.it", "Inserire un nome valido." }, { "Luisa", "Ve", "a@b.it", "Inserire un cognome valido." },
				{ "Luisa", "Verdi", "luisa.verdi", "Inserire un indirizzo email valido." } };
		int[] campi = { R.id.nome_genitore, R.id.cognome_genitore, R.id.mail_genitore };
		for (int c = 0; c < casi.length; c++) {
			for (int i = 0; i < 3; i++) {
				scrivi(dialogo, campi[i], casi[c][i]);
				((TextView) dialogo.findViewById(campi[i])).setError(null);
			}
			dialogo.findViewById(R.id.pin_ok_button).performClick();
			assertEquals(casi[c][3], String.valueOf(((TextView) dialogo.findViewById(campi[c])).getError()));
		}
		// After pending work has run, the dialog is still open and the server keeps the fixture
		// email, so none of the three rows was sent.
		Ambiente.lascia();
		assertTrue(dialogo(home, "DATI_GENITORE_DIALOG").isShown());
		assertEquals("luisa.verdi@example.org", ambiente.server.perNickname("Sara").mailGenitore);
	}

	// ---- 3. change password ----

	@Test
	public void cambiaPasswordSulTelefono() {
		cambiaPassword(HomeSmartPhone.class);
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void cambiaPasswordSulTablet() {
		cambiaPassword(HomeTablet.class);
	}

	private void cambiaPassword(Class<? extends SuperActivity> classe) {
		SuperActivity home = accedi(classe, "Giulia", "stella12");
		voce(home, R.id.cambia_password);
		View dialogo = dialogo(home, "CAMBIA_PASS_DIALOG");
		scrivi(dialogo, R.id.vecchia_password, "stella12");
		scrivi(dialogo, R.id.nuova_password, "cometa34");
		scrivi(dialogo, R.id.ripeti_password, "cometa34");
		dialogo.findViewById(R.id.pin_ok_button).performClick();
		// Success is reported only through the alert, then logout and two logins check the change
		// on the server.
		assertEquals("La password e' stata cambiata.", rispondi(BUTTON_POSITIVE));
		voce(home, R.id.logout);
		rispondi(BUTTON_POSITIVE);
		aspetta(() -> principale(home) instanceof ScegliLoginSmartphone);
		entra(home, "Giulia", "stella12");
		// The old password is now refused, while the new one reaches home.
		assertEquals("Nickname o password non corretti.", rispondi(BUTTON_POSITIVE));
		entra(home, "Giulia", "cometa34");
		aspetta(() -> inHome(home));
	}

	/** The dialog's own checks (the repetition differing in case too), then a wrong old password refused by the server. */
	@Test
	public void passwordCorteONonRipetuteNonPartono() {
		SuperActivity home = accedi(HomeSmartPhone.class, "Giulia", "stella12");
		voce(home, R.id.cambia_password);
		View dialogo = dialogo(home, "CAMBIA_PASS_DIALOG");
		// Each row holds old, new and repeated password. In errati, a short old password marks the
		// old field. Every other case marks the new field, including the last row, which differs
		// from the new one only in the case of one letter.
		String[][] casi = { { "stell", "cometa34", "cometa34" }, { "stella12", "comet", "comet" }, { "stella12", "cometa34", "cometa35" },
				{ "stella12", "cometa34", "Cometa34" } };
		int[] campi = { R.id.vecchia_password, R.id.nuova_password, R.id.ripeti_password };
		int[] errati = { R.id.vecchia_password, R.id.nuova_password, R.id.nuova_password, R.id.nuova_password };
		String[] errori = { "La password deve essere lunga almeno 6 caratteri", "La password deve essere lunga almeno 6 caratteri",
				"Le due password non concidono", "Le due password non concidono" };
		for (int c = 0; c < casi.length; c++) {
			for (int i = 0; i < 3; i++) {
				scrivi(dialogo, campi[i], casi[c][i]);
				((TextView) dialogo.findViewById(campi[i])).setError(null);
			}
			dialogo.findViewById(R.id.pin_ok_button).performClick();
			assertEquals(errori[c], String.valueOf(((TextView) dialogo.findViewById(errati[c])).getError()));
		}
		// Only the old and repeated fields are rewritten, and the new field keeps the value from
		// the last row. The old one is now wrong but long enough, and the two new ones match, so
		// the request reaches the server.
		scrivi(dialogo, R.id.vecchia_password, "stella13");
		scrivi(dialogo, R.id.ripeti_password, "cometa34");
		dialogo.findViewById(R.id.pin_ok_button).performClick();
		assertEquals("La vecchia password non e' corretta.", rispondi(BUTTON_POSITIVE));
		// The server keeps the original password.
		assertEquals("stella12", ambiente.server.perNickname("Giulia").password);
	}

	// ---- 4. logout ----

	@Test
	public void logoutSulTelefono() {
		logout(HomeSmartPhone.class);
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void logoutSulTablet() {
		assertTrue(secondario(logout(HomeTablet.class)) instanceof ScegliLoginTabletSecondario);
	}

	private SuperActivity logout(Class<? extends SuperActivity> classe) {
		SuperActivity home = accedi(classe, "Giulia", "stella12");
		// The token is read before logout, so the server's sessions can be checked for it
		// afterwards.
		String token = token(home);
		assertTrue(ambiente.server.sessioni.containsKey(token));
		voce(home, R.id.logout);
		assertEquals("Sei sicuro di voler effettuare il logout?", rispondi(BUTTON_POSITIVE));
		aspetta(() -> principale(home) instanceof ScegliLoginSmartphone);
		// Logout must remove the token on the device and the session on the server.
		assertNull(token(home));
		assertTrue(!ambiente.server.sessioni.containsKey(token));
		return home;
	}

	/** Annulla keeps the session; a logout the server never confirms keeps it too. */
	@Test
	public void logoutAnnullatoOSenzaRispostaLasciaLaSessione() {
		SuperActivity home = accedi(HomeSmartPhone.class, "Giulia", "stella12");
		String token = token(home);
		voce(home, R.id.logout);
		rispondi(BUTTON_NEGATIVE);
		// Closing the environment leaves the second logout without a server. The app reports a
		// network error and keeps both the token and the home screen.
		ambiente.chiudi();
		voce(home, R.id.logout);
		rispondi(BUTTON_POSITIVE);
		assertEquals("Si sono verificati degli errori di rete!", rispondi(BUTTON_POSITIVE));
		assertEquals(token, token(home));
		assertTrue(inHome(home));
	}

	// ---- 7. the guide ----

	@Test
	public void guidaSulTelefono() {
		// On the phone the guide opens from contenitore_guida, on the tablet from guida_btn.
		guida(accedi(HomeSmartPhone.class, "Giulia", "stella12"), R.id.contenitore_guida);
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void guidaSulTablet() {
		guida(accedi(HomeTablet.class, "Giulia", "stella12"), R.id.guida_btn);
	}

	private static void guida(SuperActivity home, int bottone) {
		clic(home.findViewById(bottone));
		// Robolectric only records the started intent. The test builds GuidaActivity from that
		// intent itself, then checks that chiudi finishes it.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(GuidaActivity.class.getName(), intent.getComponent().getClassName());
		Activity guida = Robolectric.buildActivity(GuidaActivity.class, intent).setup().get();
		guida.findViewById(R.id.chiudi).performClick();
		assertTrue(guida.isFinishing());
	}
}
