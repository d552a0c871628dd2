/*
 * Startup tests run against the local server, set up fresh for each test. The splash must open the
 * right home with the login choice on phone and tablet and store the config and reload in
 * Controllore. It must also work without an ANDROID_ID, and stay put with an error dialog when no
 * server answers.
 */
package it.peldatra.deagostini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import it.peldatra.deagostini.fragment.registrazione.ScegliLoginTabletSecondario;
import it.peldatra.deagostini.fragment.smartphone.registrazione.ScegliLoginSmartphone;
import it.peldatra.deagostini.tools.Controllore;

@RunWith(RobolectricTestRunner.class)
public class AvvioTest {

	private Ambiente ambiente;

	@Before
	public void prepara() throws Exception {
		ambiente = new Ambiente();
	}

	@After
	public void chiudi() {
		ambiente.chiudi();
	}

	@Test
	public void sulTelefonoSiApreLaSceltaDelLogin() {
		HomeSmartPhone home = Ambiente.avvia(HomeSmartPhone.class);
		assertTrue(Ambiente.principale(home) instanceof ScegliLoginSmartphone);
		// The status URL pointing at this test's server shows that the config really came from it.
		assertEquals(ambiente.server.base() + "/status", Controllore.getInstance().getConfig().get("status"));
		assertEquals("true", Controllore.getInstance().getReload().getBackground().get("active"));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void sulTabletSiAprePureIlPannelloSecondario() {
		HomeTablet home = Ambiente.avvia(HomeTablet.class);
		assertTrue(Ambiente.principale(home) instanceof ScegliLoginSmartphone);
		assertTrue(Ambiente.secondario(home) instanceof ScegliLoginTabletSecondario);
	}

	@Test
	public void ancheSenzaAndroidIdSiApreLaSceltaDelLogin() {
		// Clears the ANDROID_ID that Ambiente sets, so the config request runs with no ANDROID_ID
		// present.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, null);
		assertTrue(Ambiente.principale(Ambiente.avvia(HomeSmartPhone.class)) instanceof ScegliLoginSmartphone);
	}

	@Test
	public void senzaServerSiVedeIlMessaggioESiResta() {
		// Stopping the server first makes the config request fail.
		ambiente.chiudi();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals("Si sono verificati degli errori di rete!", Ambiente.messaggioDialog());
		// No home is started and the splash is not finishing: it waits on the dialog for Riprova
		// or Annulla.
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertTrue(!splash.isFinishing());
	}
}
