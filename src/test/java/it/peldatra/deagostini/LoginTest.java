/*
 * Robolectric tests of the login screens. Each scenario runs once on HomeSmartPhone and once on
 * HomeTablet through the sw600dp qualifier. They also cover the field and server error messages,
 * and server replies that arrive after Back has closed the screen. Every test gets its own
 * Ambiente, whose server keeps users and a sessions map from token to user id. Assertions compare
 * that server state with the token saved in the SUPER_PREFERENCES shared preferences. The helpers
 * drive the UI by clicking views and then idling the main looper, so each step's effects are
 * visible before the next check.
 */
package it.peldatra.deagostini;

import static it.peldatra.deagostini.Ambiente.scrivi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import it.peldatra.deagostini.fragment.FragmentHome;
import it.peldatra.deagostini.fragment.FragmentScegliLogin;
import it.peldatra.deagostini.fragment.registrazione.LoginSecondario;
import it.peldatra.deagostini.fragment.registrazione.ScegliLoginTabletSecondario;
import it.peldatra.deagostini.fragment.smartphone.FragmentHomeSmartphone;
import it.peldatra.deagostini.fragment.smartphone.registrazione.EntraRegistratiFragement;
import it.peldatra.deagostini.fragment.smartphone.registrazione.LoginConPasswordSmartphone;
import it.peldatra.deagostini.fragment.smartphone.registrazione.ScegliLoginSmartphone;

import it.peldatra.deagostini.tools.Controllore;
import superserver.SuperServer;
import superserver.SuperServer.Utente;

/** Login temporaneo, login con password e reset della password, su telefono e tablet. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private Ambiente ambiente;

	@Before
	public void prepara() throws Exception {
		// Each test builds its own Ambiente here and closes it in chiudi.
		ambiente = new Ambiente();
	}

	@After
	public void chiudi() {
		ambiente.chiudi();
	}

	// ---- aiuti condivisi con RegistrazioneTest ----

	static View vista(FragmentActivity a) {
		// Returns the view of whatever fragment is the main one at call time. That is why callers
		// fetch it again after each navigation, rather than keeping a view from a replaced
		// fragment.
		return Ambiente.principale(a).getView();
	}

	static void clicca(View v, int id) {
		v.findViewById(id).performClick();
		// Idling the main looper runs what the click posted before the caller inspects the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String errore(View v, int id) {
		CharSequence e = ((EditText) v.findViewById(id)).getError();
		// Returns null when the field shows no error, otherwise the error as a String, so
		// assertEquals can compare it with a message.
		return e == null ? null : e.toString();
	}

	static String token() {
		// Mode 0 is private mode. A null result means no login has stored a token.
		return RuntimeEnvironment.getApplication().getSharedPreferences("SUPER_PREFERENCES", 0).getString("token", null);
	}

	static void aspettaHome(FragmentActivity a) {
		// Either home fragment satisfies the wait, so one helper serves both activities.
		Ambiente.aspetta(() -> Ambiente.principale(a) instanceof FragmentHomeSmartphone || Ambiente.principale(a) instanceof FragmentHome);
	}

	/** Dalla scelta del login: nickname e avanti, sulla schermata salta / registrati. */
	static void sceltaNickname(FragmentActivity a, String nickname) {
		Ambiente.aspetta(() -> Controllore.getInstance().getListaAvatar() != null);
		View scelta = vista(a);
		// Right, right, left is a net single step right. scegliLoginMandaLAvatarScelto takes one
		// step right and also expects avatar "2", so both paths reach the same avatar.
		clicca(scelta, R.id.destra);
		clicca(scelta, R.id.destra);
		clicca(scelta, R.id.sinistra);
		scrivi(scelta, R.id.nickname, nickname);
		clicca(scelta, R.id.avanti);
	}

	/** Il link "gia' registrato": nel pannello principale sul telefono, nel secondario sul tablet. */
	static void apriLogin(FragmentActivity a) {
		clicca((a instanceof HomeTablet ? Ambiente.secondario(a) : Ambiente.principale(a)).getView(), R.id.gia_registrato_layout);
		assertTrue(Ambiente.principale(a) instanceof LoginConPasswordSmartphone);
	}

	// ---- 1. login temporaneo ----

	private void loginTemporaneo(SuperActivity home) {
		Ambiente.aspetta(() -> Controllore.getInstance().getListaAvatar() != null);
		// A two-letter nickname is refused in the field itself, before any avatar or server step.
		scrivi(vista(home), R.id.nickname, "Pi");
		clicca(vista(home), R.id.avanti);
		assertEquals("Il nickname non può essere lungo meno di 3 caratteri.", errore(vista(home), R.id.nickname));
		sceltaNickname(home, "Pippo");
		// Salta is the step that creates the temporary user on the server. The checks after it
		// read the avatar, the session and the client state.
		clicca(vista(home), R.id.salta);
		aspettaHome(home);
		Utente u = ambiente.server.perNickname("Pippo");
		assertEquals("2", u.avatar);
		// The sessions map must link the token saved on the device to this user's id, so the
		// stored token is the one issued for this login.
		assertEquals(u.id, ambiente.server.sessioni.get(token()));
		assertEquals("TEMPORANEO", Controllore.getInstance().statoUtente);
	}

	@Test
	public void loginTemporaneoSulTelefono() {
		loginTemporaneo(Ambiente.avvia(HomeSmartPhone.class));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void loginTemporaneoSulTablet() {
		loginTemporaneo(Ambiente.avvia(HomeTablet.class));
	}

	// ---- 2. login con password ----

	private void loginConPassword(SuperActivity home) {
		apriLogin(home);
		View login = vista(home);
		scrivi(login, R.id.nickname, "Marco");
		scrivi(login, R.id.password, "sbagliata");
		clicca(login, R.id.entra);
		// The refusal arrives as a dialog message. The same login view is reused for the second
		// attempt with the right password.
		assertEquals("Nickname o password non corretti.", Ambiente.messaggioDialog());
		scrivi(login, R.id.password, "razzo99");
		clicca(login, R.id.entra);
		aspettaHome(home);
		assertEquals(ambiente.server.perNickname("Marco").id, ambiente.server.sessioni.get(token()));
		assertEquals("REGISTRATO", Controllore.getInstance().statoUtente);
	}

	@Test
	public void loginConPasswordSulTelefono() {
		loginConPassword(Ambiente.avvia(HomeSmartPhone.class));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void loginConPasswordSulTablet() {
		loginConPassword(Ambiente.avvia(HomeTablet.class));
	}

	// ---- 3. reset della password ----

	/** Apre il dialog dalla schermata di login, scrive il nome e preme ok. */
	private static View reset(FragmentActivity a, String nome) {
		// Opens the login screen only when it is not already shown. A second call, as in
		// ilResetRifiutaNomiCortiENicknameSconosciuti, therefore reuses the open screen.
		if (!(Ambiente.principale(a) instanceof LoginConPasswordSmartphone))
			apriLogin(a);
		// After a field error the dialog stays open under its tag, so reset is clicked only when
		// no dialog with that tag exists.
		if (a.getSupportFragmentManager().findFragmentByTag("RESETTA_PASSWORD_DIALOG") == null)
			clicca(vista(a), R.id.resetta_password);
		View dialog = a.getSupportFragmentManager().findFragmentByTag("RESETTA_PASSWORD_DIALOG").getView();
		scrivi(dialog, R.id.nome_utente, nome);
		clicca(dialog, R.id.pin_ok_button);
		// The dialog view is returned so callers can read errors on its fields.
		return dialog;
	}

	private void resetPassword(SuperActivity home) {
		reset(home, "Marco");
		assertEquals("Abbiamo inviato la nuova password all'indirizzo email del genitore.", Ambiente.messaggioDialog());
		// The new password is unknown to the test, so it only checks that the stored one changed.
		assertNotEquals("razzo99", ambiente.server.perNickname("Marco").password);
	}

	@Test
	public void resetPasswordSulTelefono() {
		resetPassword(Ambiente.avvia(HomeSmartPhone.class));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void resetPasswordSulTablet() {
		resetPassword(Ambiente.avvia(HomeTablet.class));
	}

	// ---- 5. tablet: "gia' registrato" e Back ----

	@Test
	@Config(qualifiers = "sw600dp")
	public void sulTabletGiaRegistratoApreIlLoginAccantoALoginSecondarioEBackTorna() {
		HomeTablet home = Ambiente.avvia(HomeTablet.class);
		// On the tablet the link is hidden in the main panel, which is why apriLogin clicks it in
		// the secondary one.
		assertEquals(View.GONE, vista(home).findViewById(R.id.gia_registrato_layout).getVisibility());
		apriLogin(home);
		assertTrue(Ambiente.secondario(home) instanceof LoginSecondario);
		// Back undoes the whole step: both panels return to their choice fragments and the back
		// stack is empty again.
		home.onBackPressed();
		assertTrue(Ambiente.principale(home) instanceof ScegliLoginSmartphone);
		assertTrue(Ambiente.secondario(home) instanceof ScegliLoginTabletSecondario);
		assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
	}

	// ---- regole ed errori ----

	@Test
	public void ilLoginTemporaneoRifiutaNicknameTroppoLunghiOGiaRegistrati() {
		HomeSmartPhone home = Ambiente.avvia(HomeSmartPhone.class);
		// Sixteen characters, one more than the limit given in the message.
		sceltaNickname(home, "Pippo1234567890X");
		assertEquals("Il nickname non può essere più lungo di 15 caratteri.", errore(vista(home), R.id.nickname));
		// The length error leaves the choice screen up, so the helper runs again on the same
		// screen with a nickname that is already registered.
		sceltaNickname(home, "Giulia");
		clicca(vista(home), R.id.salta);
		// A taken nickname is refused by the server. The skip / register screen stays and no token
		// is stored.
		assertEquals("Il nickname Giulia e' gia' in uso.", Ambiente.messaggioDialog());
		assertTrue(Ambiente.principale(home) instanceof EntraRegistratiFragement);
		assertNull(token());
	}

	// ---- FragmentScegliLogin: nickname, avatar ed entra in una sola schermata ----

	private static View scegliLogin(FragmentActivity a) {
		Ambiente.aspetta(() -> Controllore.getInstance().getListaAvatar() != null);
		// Pushes FragmentScegliLogin onto the back stack in the main container, so Back returns to
		// the choice screen underneath it.
		a.getSupportFragmentManager().beginTransaction().addToBackStack(null)
				.replace(R.id.contenitore_fragment_principale, new FragmentScegliLogin()).commit();
		return vista(a);
	}

	@Test
	public void scegliLoginMandaLAvatarScelto() {
		View scelta = scegliLogin(Ambiente.avvia(HomeSmartPhone.class));
		clicca(scelta, R.id.destra);
		scrivi(scelta, R.id.nickname, "Pippo");
		clicca(scelta, R.id.entra);
		// The wait is on the server, because creating the user there is the result this test can
		// observe.
		Ambiente.aspetta(() -> ambiente.server.perNickname("Pippo") != null);
		assertEquals("2", ambiente.server.perNickname("Pippo").avatar);
	}

	@Test
	public void scegliLoginSenzaAvatarIgnoraLeFrecceEEntraSenza() {
		// The avatars route answers with an empty list, so the arrows have nothing to move through
		// and the login goes ahead without an avatar.
		ambiente.server.percorso("avatars", r -> SuperServer.risposta(true, "", null, "<avatars></avatars>"));
		View scelta = scegliLogin(Ambiente.avvia(HomeSmartPhone.class));
		clicca(scelta, R.id.destra);
		clicca(scelta, R.id.sinistra);
		scrivi(scelta, R.id.nickname, "Pippo");
		clicca(scelta, R.id.entra);
		Ambiente.aspetta(() -> ambiente.server.perNickname("Pippo") != null);
	}

	/** La risposta al login arriva dopo che Back ha chiuso la schermata. */
	@Test
	public void scegliLoginChiusaPrimaDellaRispostaNonSiBlocca() {
		CountDownLatch cancello = new CountDownLatch(1);
		ambiente.server.percorso("loginURLTemp", r -> {
			try {
				// The route holds its request for up to 10 seconds, so Back can close the screen
				// while the login is still outstanding.
				cancello.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			// After the latch opens, the route answers with a refusal that reaches a screen
			// already closed.
			return SuperServer.risposta(false, "Il nickname Pippo e' gia' in uso.", null, "");
		});
		HomeSmartPhone home = Ambiente.avvia(HomeSmartPhone.class);
		View scelta = scegliLogin(home);
		scrivi(scelta, R.id.nickname, "Pippo");
		clicca(scelta, R.id.entra);
		home.onBackPressed();
		// The latch is released only after Back, then Ambiente.lascia lets the late reply run. The
		// check is that the choice screen left by Back is still shown.
		cancello.countDown();
		Ambiente.lascia();
		assertTrue(Ambiente.principale(home) instanceof ScegliLoginSmartphone);
	}

	/** A temporary login whose server error arrives once the user has gone back does not crash. */
	@Test
	public void unLoginTemporaneoCheFallisceDopoIlBackNonFaCadere() {
		// This latch has no timeout, so the route waits until the test counts it down.
		CountDownLatch via = new CountDownLatch(1);
		ambiente.server.percorso("loginInAttesa", r -> {
			try {
				via.await();
			} catch (InterruptedException e) {
			}
			// The route throws instead of answering, so the request fails on the server side.
			throw new IllegalStateException("errore del server");
		});
		HomeSmartPhone home = Ambiente.avvia(HomeSmartPhone.class);
		// Points the temporary login URL at the blocking route through the config map. This
		// happens after the activity has started and before salta uses the URL.
		Controllore.getInstance().getConfig().put("loginURLTemp", ambiente.server.base() + "/loginInAttesa");
		sceltaNickname(home, "Pippo");
		clicca(vista(home), R.id.salta);
		home.onBackPressed();
		// One second of main-looper time lets Back settle before the server is released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		via.countDown();
		// The environment is closed right after the release, and the assertion checks that the
		// screen left by Back survived the failure.
		ambiente.chiudi();
		assertTrue(Ambiente.principale(home) instanceof ScegliLoginSmartphone);
	}

	@Test
	public void ilResetRifiutaNomiCortiENicknameSconosciuti() {
		HomeSmartPhone home = Ambiente.avvia(HomeSmartPhone.class);
		// A two-letter name is refused in the dialog field. A longer but unknown nickname passes
		// that check and is refused by the server in a dialog.
		View dialog = reset(home, "ab");
		assertEquals("Inserire un nome valido.", errore(dialog, R.id.nome_utente));
		reset(home, "Zorro");
		assertEquals("Il nickname Zorro non e' registrato.", Ambiente.messaggioDialog());
	}
}
