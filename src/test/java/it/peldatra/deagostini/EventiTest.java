/*
 * Robolectric tests of the audio sync. They check that the detector reports a licence error yet
 * keeps reading audio without delivering events, how a timestamped payload opens, keeps or clears
 * what is on screen, and when the warning about unrecognised payloads appears. The environment and
 * the helpers avviaSync, alSecondo, payload, url and avviata all come from SincronizzazioneTest,
 * so its fixture server and its read counter are shared here. prepara must run before each test
 * and chiudi after it.
 */
package it.peldatra.deagostini;

import static it.peldatra.deagostini.SincronizzazioneTest.alSecondo;
import static it.peldatra.deagostini.SincronizzazioneTest.avviaSync;
import static it.peldatra.deagostini.SincronizzazioneTest.avviata;
import static it.peldatra.deagostini.SincronizzazioneTest.payload;
import static it.peldatra.deagostini.SincronizzazioneTest.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.pelvivex.syncnow.AwmSyncDetectorListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicInteger;

import it.peldatra.deagostini.audiocapture.Ascoltatore;
import it.peldatra.deagostini.audiocapture.OnNewEventListener;
import it.peldatra.deagostini.fragment.FragmentWeb;

/** The rules the sync rests on: the licence, which slot a timestamp opens, the error count. */
@RunWith(RobolectricTestRunner.class)
public class EventiTest {

	private Ambiente ambiente;

	@Before
	public void prepara() throws Exception {
		ambiente = SincronizzazioneTest.prepara();
	}

	@After
	public void chiudi() {
		SincronizzazioneTest.chiudi(ambiente);
	}

	@Test
	public void ilDetectorRifiutaLaLicenzaEAscoltaSenzaDecodificare() {
		Ambiente.avvia(HomeSmartPhone.class);
		// An AtomicInteger holds the count, so the anonymous listener can update it from whichever
		// thread delivers events.
		AtomicInteger eventi = new AtomicInteger();
		Ascoltatore ascoltatore = new Ascoltatore();
		ascoltatore.setOnNewEventListener(new OnNewEventListener() {
			@Override
			public void onNewEvent(AwmSyncDetectorListener.PayloadEvent event) {
				eventi.incrementAndGet();
			}
		});
		ascoltatore.startAnalyze(RuntimeEnvironment.getApplication());
		// The shared read counter is sampled before the wait, so the wait needs more than five
		// further reads: from 12 it waits until 18. This shows the analyser keeps reading after
		// the licence refusal.
		int letture = SincronizzazioneTest.LETTURE.get();
		Ambiente.aspetta(() -> SincronizzazioneTest.LETTURE.get() > letture + 5);
		ascoltatore.stopAnalyze();
		// The licence outcome is read from the log under tag Ascoltatore. The zero count below
		// shows that none of those reads produced an event.
		assertTrue(ShadowLog.getLogsForTag("Ascoltatore").stream().anyMatch(l -> l.msg.equals("licenza: DETECTOR_TYPE_ERROR")));
		assertEquals(0, eventi.get());
	}

	@Test
	public void unSecondoApreLoSpazioInCuiCadeEUnLinkNonSiRiapre() throws Exception {
		HomeSmartPhone home = Ambiente.accedi(HomeSmartPhone.class, "Giulia", "stella12");
		avviaSync(home);
		alSecondo(home, 30, () -> Ambiente.principale(home) instanceof FragmentWeb);
		assertTrue(url(Ambiente.principale(home)).startsWith(ambiente.server.base() + "/contenuti/scheda?"));
		// A payload at 89 leaves a single back-stack entry, so the page opened at 30 is not pushed
		// a second time.
		payload(home, 0, 101, 89);
		assertEquals(1, home.getSupportFragmentManager().getBackStackEntryCount());
		// Going from 89 to 90 crosses into a slot whose content starts a VideoActivity instead of
		// a page.
		payload(home, 0, 101, 90);
		assertEquals(VideoActivity.class.getName(), avviata(home).getComponent().getClassName());
		// past the last time, the last slot: a blank one, which clears
		payload(home, 0, 101, 5000);
		assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
	}

	/**
	 * Takes a SuperActivity, so the same steps run on HomeSmartPhone and HomeTablet.
	 */
	private void dopoUnoSpazioVuoto(SuperActivity home) throws Exception {
		avviaSync(home);
		alSecondo(home, 30, () -> Ambiente.principale(home) instanceof FragmentWeb);
		// the blank slot before it clears the screen, then the same page's slot comes again
		payload(home, 0, 101, 10);
		assertFalse(Ambiente.principale(home) instanceof FragmentWeb);
		// In the first test, staying in one slot did not reopen the link. Here a FragmentWeb with
		// the scheda URL comes back at 45, after the blank slot at 10.
		payload(home, 0, 101, 45);
		assertTrue(Ambiente.principale(home) instanceof FragmentWeb);
		assertTrue(url(Ambiente.principale(home)).startsWith(ambiente.server.base() + "/contenuti/scheda?"));
	}

	@Test
	public void sulTelefonoDopoUnoSpazioVuotoLoStessoLinkSiRiapre() throws Exception {
		dopoUnoSpazioVuoto(Ambiente.accedi(HomeSmartPhone.class, "Giulia", "stella12"));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void sulTabletDopoUnoSpazioVuotoLoStessoLinkSiRiapre() throws Exception {
		dopoUnoSpazioVuoto(Ambiente.accedi(HomeTablet.class, "Giulia", "stella12"));
	}

	/**
	 * Counts AlertDialogs whose message view holds the distance or volume warning. ShadowDialog
	 * keeps every dialog shown during the test, so the count never goes down.
	 */
	private static long avvisi() {
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && ((TextView) d.findViewById(android.R.id.message))
				.getText().toString().equals("Potresti essere troppo lontano dal televisore oppure l'audio potrebbe essere troppo basso")).count();
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void ilQuintoPayloadNonRiconosciutoDiFilaAvvisaUnaVolta() throws Exception {
		HomeTablet home = Ambiente.accedi(HomeTablet.class, "Giulia", "stella12");
		avviaSync(home);
		// Four unrecognised payloads in a row stay under the threshold.
		for (int i = 0; i < 4; i++)
			payload(home, 1, -1, -1);
		assertEquals(0, avvisi());
		// The fifth in a row warns even though its first argument is 2 rather than 1, so both
		// values count toward the same run.
		payload(home, 2, -1, -1);
		assertEquals(1, avvisi());
		// A sixth one in the same run does not warn again.
		payload(home, 1, -1, -1);
		assertEquals(1, avvisi());
		// a recognised content starts the count again
		payload(home, 0, 101, -1);
		// After the recognised payload, five more unrecognised ones give exactly one further
		// warning, for a total of 2.
		for (int i = 0; i < 5; i++)
			payload(home, 1, -1, -1);
		assertEquals(2, avvisi());
	}
}
