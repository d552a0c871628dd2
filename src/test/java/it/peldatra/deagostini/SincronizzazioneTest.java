/*
 * Robolectric tests drive a logged-in home screen, as a phone or as a tablet (the sw600dp
 * qualifier), through the TV sync flow. The flow is the sync button, the microphone request
 * answered through the activity's shadow, the volume notice, and then detector payloads sent by
 * reflection as JSON. Each test gets a fresh Ambiente in inizio and closes it in fine through
 * chiudi, which also stops every listener recorded in IN_ASCOLTO and removes the fake microphone.
 * The helpers need an order: avviaSync must run before payload or alSecondo, because payload
 * reaches the detector through the home's listener. prepara resets the homes' static fields, while
 * LETTURE is only compared against a snapshot taken in the same test.
 */
package it.peldatra.deagostini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import it.peldatra.deagostini.audiocapture.Ascoltatore;
import it.peldatra.deagostini.fragment.FragmentWeb;
import it.peldatra.deagostini.fragment.FragmentWebSecondario;

/** The TV sync jobs, from the app's start after a login: start, stop, and what the payloads bring. */
@RunWith(RobolectricTestRunner.class)
public class SincronizzazioneTest {

	/**
	 * Counts every read of the fake microphone across all tests; avvio only compares it with a
	 * snapshot, so its absolute value never matters.
	 */
	static final AtomicInteger LETTURE = new AtomicInteger();
	/** What the tests left listening, to stop at their end. */
	static final List<Ascoltatore> IN_ASCOLTO = new ArrayList<>();
	/**
	 * Built anew before each test; its server base URL prefixes every expected page, quiz and
	 * video address.
	 */
	private Ambiente ambiente;

	@Before
	public void inizio() throws Exception {
		ambiente = prepara();
	}

	@After
	public void fine() {
		chiudi(ambiente);
	}

	/** A fresh start; the homes' static sync state survives between tests, so it begins anew too. */
	static Ambiente prepara() throws Exception {
		Ambiente ambiente = new Ambiente();
		// Both home classes declare these fields as static, which is why set takes a null target;
		// a class without one makes campo throw NoSuchFieldException.
		for (Class<?> home : new Class<?>[] { HomeSmartPhone.class, HomeTablet.class }) {
			campo(home, "NUMERO_ERRORI").set(null, 0);
			campo(home, "stoVedendoVideo").set(null, false);
		}
		// a microphone at its pace
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] dati, int inizio, int quanti, boolean blocca) {
				// Each read counts itself and pauses 20 ms, pacing the recording thread instead of
				// letting it spin.
				LETTURE.incrementAndGet();
				SystemClock.sleep(20);
				// Returning quanti reports the whole request as read, leaving the buffer's bytes
				// as they were.
				return quanti;
			}
		});
		return ambiente;
	}

	/**
	 * Listeners are stopped before the environment closes and before the fake source is cleared,
	 * so their threads stop while the source still exists.
	 */
	static void chiudi(Ambiente ambiente) {
		// Only listeners still listening are stopped; one a test already stopped, as in arresto,
		// is skipped.
		for (Ascoltatore a : IN_ASCOLTO)
			if (a.isListening())
				a.stopAnalyze();
		// Cleared so the static list carries no listener into the next test.
		IN_ASCOLTO.clear();
		ambiente.chiudi();
		ShadowAudioRecord.clearSource();
	}

	/**
	 * getDeclaredField sees only fields the class declares itself, not inherited ones, and throws
	 * NoSuchFieldException for an absent name; setAccessible opens private fields.
	 */
	static Field campo(Class<?> classe, String nome) throws Exception {
		Field f = classe.getDeclaredField(nome);
		f.setAccessible(true);
		return f;
	}

	@SuppressWarnings("unchecked")
	static <T> T valore(Object oggetto, String nome) throws Exception {
		// The field is looked up on the object's runtime class, so it must be declared there; the
		// cast to T is unchecked, and a wrong type fails only where the result is used.
		return (T) campo(oggetto.getClass(), nome).get(oggetto);
	}

	static View pulsante(SuperActivity home) {
		// The tablet layout names the button start_sync and the phone layout names it startSync;
		// any SuperActivity that is not a HomeTablet is looked up as a phone.
		return home.findViewById(home instanceof HomeTablet ? R.id.start_sync : R.id.startSync);
	}

	static String testo(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Answers the microphone request as the system would. */
	static void permesso(SuperActivity home, boolean concesso) {
		// Takes the last permission request the activity made; it must ask for RECORD_AUDIO first,
		// or the assertion fails.
		ShadowActivity.PermissionsRequest richiesta = shadowOf(home).getLastRequestedPermission();
		assertEquals(Manifest.permission.RECORD_AUDIO, richiesta.requestedPermissions[0]);
		// Granting it in the application's shadow makes later permission checks pass; a denial
		// leaves it ungranted.
		if (concesso)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		Intent esito = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, richiesta.requestedPermissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { concesso ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
		// Dispatches the result under the internal permission-request key with the request's own
		// code, so the activity receives it as a permission result.
		shadowOf(home).internalCallDispatchActivityResult("@android:requestPermissions:", richiesta.requestCode, Activity.RESULT_OK, esito);
	}

	/** Sync button, microphone granted, the notice, go on: the home is listening. */
	static Ascoltatore avviaSync(SuperActivity home) throws Exception {
		// The click asks for the microphone; permesso then grants it.
		pulsante(home).performClick();
		permesso(home, true);
		assertTrue(Ambiente.messaggioDialog().startsWith("Alza il volume della TV"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the positive button, after which the home
		// must be listening.
		shadowOf(Looper.getMainLooper()).idle();
		Ascoltatore ascoltatore = valore(home, "ascoltatore");
		assertTrue(ascoltatore.isListening());
		// Recorded so chiudi stops it even if the test fails before stopping sync.
		IN_ASCOLTO.add(ascoltatore);
		return ascoltatore;
	}

	/** A payload as the detector hands it over: JSON to its Core, which passes it to Ascoltatore. */
	static void payload(SuperActivity home, int tipo, long id, double tempo) throws Exception {
		// Reaches the detector through two private fields, the home's ascoltatore and its
		// detector; once sync has stopped, detector is null and valore throws a
		// NullPointerException.
		Object detector = valore(valore(home, "ascoltatore"), "detector");
		// getMethod finds only public methods, so onPayloadJni must be public on the detector's
		// class or a superclass.
		Method m = detector.getClass().getMethod("onPayloadJni", String.class);
		m.setAccessible(true);
		// tempo is a double, so the JSON carries it with a decimal: 45 is sent as "timeStamp":45.0
		// and -1 as -1.0.
		m.invoke(detector, "{\"payloadType\":" + tipo + ",\"contentID\":" + id + ",\"timeStamp\":" + tempo + "}");
		// Runs the main-thread work the payload posted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The content 101 at the given second, repeated as the detector does until its events are in. */
	static void alSecondo(SuperActivity home, double tempo, java.util.function.BooleanSupplier atteso) throws Exception {
		// The same second of content 101 is sent again on each check until atteso holds; checked
		// exceptions are wrapped because the lambda cannot throw them.
		Ambiente.aspetta(() -> {
			try {
				payload(home, 0, 101, tempo);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return atteso.getAsBoolean();
		});
	}

	/** The last activity the given one started (the newest comes first), forgetting the others. */
	static Intent avviata(Activity a) {
		// The first intent taken is kept; the empty loop drains every remaining one, so the next
		// call sees only later starts; with nothing started the result is null.
		Intent ultima = shadowOf(a).getNextStartedActivity();
		while (shadowOf(a).getNextStartedActivity() != null)
			;
		return ultima;
	}

	static String url(Fragment web) {
		// The last loaded URL also records javascript: URLs, which
		// duranteUnGiocoUnNuovoSpazioChiedePrima relies on.
		return shadowOf((WebView) web.getView().findViewById(R.id.web_home)).getLastLoadedUrl();
	}

	// ---- 1. start sync ----

	private void avvio(SuperActivity home) throws Exception {
		// A first click with the microphone denied must show the denial toast; avviaSync then
		// clicks again and grants it.
		pulsante(home).performClick();
		permesso(home, false);
		assertEquals("Non è possibile utilizzare il microfono", ShadowToast.getTextOfLatestToast());
		avviaSync(home);
		assertEquals("Aspetta! Connessione in corso!", testo(home, R.id.text_sync));
		// While connecting, the home button is disabled and the sync arrow has an animation.
		assertFalse(home.findViewById(R.id.home_btn).isEnabled());
		assertNotNull(home.findViewById(R.id.arrow_sync).getAnimation());
		// More than three new reads after the snapshot prove the recording thread reads the fake
		// microphone; from 40 it waits until 44 or more.
		int letture = LETTURE.get();
		Ambiente.aspetta(() -> LETTURE.get() > letture + 3);
	}

	@Test
	public void sulTelefonoLaSincronizzazioneChiedeIlMicrofonoEAscolta() throws Exception {
		avvio(Ambiente.accedi(HomeSmartPhone.class, "Giulia", "stella12"));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void sulTabletLaSincronizzazioneChiedeIlMicrofonoEAscolta() throws Exception {
		avvio(Ambiente.accedi(HomeTablet.class, "Giulia", "stella12"));
	}

	// ---- 2. stop sync ----

	private void arresto(SuperActivity home) throws Exception {
		Ascoltatore ascoltatore = avviaSync(home);
		// The recorder is taken before stopping, because stopping clears the detector and must
		// leave the recorder in STATE_UNINITIALIZED.
		AudioRecord registratore = valore(ascoltatore, "recorder");
		// The same button toggles sync off while it is listening.
		pulsante(home).performClick();
		assertFalse(ascoltatore.isListening());
		assertEquals(AudioRecord.STATE_UNINITIALIZED, registratore.getState());
		assertNull(valore(ascoltatore, "detector"));
		assertTrue(home.findViewById(R.id.home_btn).isEnabled());
		assertEquals(home.getString(R.string.premi_il_pulsante_e_connettiti_a_super_), testo(home, R.id.text_sync));
	}

	@Test
	public void sulTelefonoLoStessoPulsanteFermaLaSincronizzazione() throws Exception {
		arresto(Ambiente.accedi(HomeSmartPhone.class, "Giulia", "stella12"));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void sulTabletLoStessoPulsanteFermaLaSincronizzazione() throws Exception {
		arresto(Ambiente.accedi(HomeTablet.class, "Giulia", "stella12"));
	}

	// ---- 3. what the payloads bring ----

	private void contenuti(SuperActivity home) throws Exception {
		avviaSync(home);
		// A timestamp of -1 only confirms the connection, switching the sync text to the connected
		// message.
		payload(home, 0, 101, -1);
		assertEquals("Sei connesso! Super contenuti in arrivo!", testo(home, R.id.text_sync));
		// Second 45 must open a FragmentWeb with the card page, whose URL carries event 101 and a
		// token.
		alSecondo(home, 45, () -> Ambiente.principale(home) instanceof FragmentWeb);
		assertTrue(url(Ambiente.principale(home)).startsWith(ambiente.server.base() + "/contenuti/scheda?evento=101&token="));
		// Only the tablet layout has the titolo_widget title.
		if (home instanceof HomeTablet)
			assertEquals("La scheda della puntata", testo(home, R.id.titolo_widget));
		// Second 10 leaves neither the main nor the secondary panel showing a web fragment.
		payload(home, 0, 101, 10);
		assertFalse(Ambiente.principale(home) instanceof FragmentWeb);
		assertFalse(Ambiente.secondario(home) instanceof FragmentWebSecondario);
		// Second 95 starts VideoActivity; its intent is built into a real activity to check the
		// spot's address.
		payload(home, 0, 101, 95);
		Intent video = avviata(home);
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		Activity spot = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
		// The VideoView is the first child of the first child of the content view.
		VideoView schermo = (VideoView) ((ViewGroup) ((ViewGroup) spot.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(ambiente.server.base() + "/contenuti/spot.mp4", shadowOf(schermo).getVideoURIString());
		// Completing playback must finish the video activity.
		shadowOf(schermo).getOnCompletionListener().onCompletion(null);
		assertTrue(spot.isFinishing());
		// Second 130 starts the incoming call, shown in portrait with the caller Super Max.
		payload(home, 0, 101, 130);
		Intent chiamata = avviata(home);
		assertEquals(IncomingCallActivity.class.getName(), chiamata.getComponent().getClassName());
		Activity squilla = Robolectric.buildActivity(IncomingCallActivity.class, chiamata).setup().get();
		assertEquals("Super Max", testo(squilla, R.id.nome));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, squilla.getRequestedOrientation());
	}

	@Test
	public void sulTelefonoIPayloadApronoPaginaVideoEChiamata() throws Exception {
		contenuti(Ambiente.accedi(HomeSmartPhone.class, "Giulia", "stella12"));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void sulTabletIPayloadApronoPaginaVideoEChiamata() throws Exception {
		contenuti(Ambiente.accedi(HomeTablet.class, "Giulia", "stella12"));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void sulTabletLaSchermataSiRicreaConLaSchedaAperta() throws Exception {
		HomeTablet home = Ambiente.accedi(HomeTablet.class, "Giulia", "stella12");
		avviaSync(home);
		// On the tablet the card at second 45 goes to the secondary panel.
		alSecondo(home, 45, () -> Ambiente.secondario(home) instanceof FragmentWebSecondario);
		// the system recreates the screen (its process stopped in the background, a setting changed):
		// the restored panel is built again with its event
		home.recreate();
		// Nothing is asserted afterwards: the test passes if recreating and idling throw nothing.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void trascina(View pulsante, float da, float a) {
		// One horizontal drag at y 10: down at da, then move and up at a, 50 ms apart; rispondi
		// drags from 10 to 200 and rifiuta from 200 to 10.
		long t = SystemClock.uptimeMillis();
		pulsante.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, da, 10, 0));
		pulsante.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, a, 10, 0));
		pulsante.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, a, 10, 0));
	}

	/** The call of second 130 on a phone; then sync stops, as its recording thread would move the clock the call's sounds run on. */
	private static Intent chiamata() throws Exception {
		HomeSmartPhone home = Ambiente.accedi(HomeSmartPhone.class, "Giulia", "stella12");
		avviaSync(home);
		// Repeats second 130 until a started activity with a component is pending, then takes it.
		alSecondo(home, 130, () -> shadowOf(home).peekNextStartedActivity().getComponent() != null);
		Intent chiamata = avviata(home);
		// Stops sync with the phone's button before handing back the call intent.
		home.findViewById(R.id.startSync).performClick();
		return chiamata;
	}

	@Test
	public void allaChiamataSiRispondeOSiRiattaccaEPoiArrivaIlMessaggio() throws Exception {
		Intent chiamata = chiamata();
		// the call's message lasts a second here (and the machine has no ringtone)
		String messaggio = (String) ((HashMap<?, ?>) chiamata.getSerializableExtra("OGGETTO")).get("url");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(messaggio), new ShadowMediaPlayer.MediaInfo(1000, 0));

		Activity squilla = Robolectric.buildActivity(IncomingCallActivity.class, chiamata).setup().get();
		// Answering drags right; idling two seconds lets the one-second message end, after which
		// the call finishes and starts the end screen.
		trascina(squilla.findViewById(R.id.rispondi), 10, 200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(squilla.isFinishing());
		Intent fine = avviata(squilla);
		assertEquals(EndIncomingCallActivity.class.getName(), fine.getComponent().getClassName());
		Activity finale = Robolectric.buildActivity(EndIncomingCallActivity.class, fine).setup().get();
		assertEquals("Grazie per aver risposto a Super Max! Torna alla scheda", testo(finale, R.id.testo));

		// A second call activity built from the same intent checks refusing, which finishes
		// without any idling.
		squilla = Robolectric.buildActivity(IncomingCallActivity.class, chiamata).setup().get();
		trascina(squilla.findViewById(R.id.rifiuta), 200, 10);
		assertTrue(squilla.isFinishing());
		assertEquals(EndIncomingCallActivity.class.getName(), avviata(squilla).getComponent().getClassName());
	}

	@Test
	public void superInterfaceSoloPerLePagineDellApp() throws Exception {
		HomeSmartPhone home = Ambiente.accedi(HomeSmartPhone.class, "Giulia", "stella12");
		avviaSync(home);
		alSecondo(home, 185, () -> Ambiente.principale(home) instanceof FragmentWeb);
		WebView pagina = (WebView) Ambiente.principale(home).getView().findViewById(R.id.web_home);
		// The app's own page has SuperInterface bound.
		assertNotNull(shadowOf(pagina).getJavascriptInterface("SuperInterface"));
		// a link of the page to another site opens here, without SuperInterface
		shadowOf(pagina).getWebViewClient().shouldOverrideUrlLoading(pagina, "https://www.example.org/cartoni");
		// Handling an outside URL must load it into the same WebView and remove the interface.
		assertEquals("https://www.example.org/cartoni", shadowOf(pagina).getLastLoadedUrl());
		assertNull(shadowOf(pagina).getJavascriptInterface("SuperInterface"));
		// back to the app's game, it has it again
		shadowOf(pagina).getWebViewClient().shouldOverrideUrlLoading(pagina, ambiente.server.base() + "/contenuti/gioco?evento=101");
		// A URL under the server base binds the interface again.
		assertNotNull(shadowOf(pagina).getJavascriptInterface("SuperInterface"));
	}

	@Test
	public void dopoUnaPausaLaChiamataSiRifiutaAncora() throws Exception {
		// chiamata() has already stopped sync before this call screen is built.
		ActivityController<IncomingCallActivity> squilla = Robolectric.buildActivity(IncomingCallActivity.class, chiamata()).setup();
		// the player acts on a call in a wrong state as a device's does
		shadowOf((MediaPlayer) valore(squilla.get(), "mMediaPlayer")).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// Pausing and resuming come before the refusal, which must still finish the call and start
		// the end screen.
		squilla.pause().resume();
		trascina(squilla.get().findViewById(R.id.rifiuta), 200, 10);
		assertTrue(squilla.get().isFinishing());
		assertEquals(EndIncomingCallActivity.class.getName(), avviata(squilla.get()).getComponent().getClassName());
	}

	@Test
	public void duranteUnGiocoUnNuovoSpazioChiedePrima() throws Exception {
		HomeSmartPhone home = Ambiente.accedi(HomeSmartPhone.class, "Giulia", "stella12");
		avviaSync(home);
		alSecondo(home, 185, () -> Ambiente.principale(home) instanceof FragmentWeb);
		Fragment gioco = Ambiente.principale(home);
		// Second 245 during the game must ask first: the game is paused through a javascript URL,
		// and the page fragment stays the same object until the positive button opens the quiz.
		payload(home, 0, 101, 245);
		assertEquals("Sta arrivando un nuovo evento, vuoi visualizzarlo?", Ambiente.messaggioDialog());
		assertEquals("javascript:pauseGame();", url(gioco));
		assertTrue(Ambiente.principale(home) == gioco);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(url(Ambiente.principale(home)).startsWith(ambiente.server.base() + "/contenuti/quiz?evento=101&token="));
	}

	private void giocoInterrotto(SuperActivity home) throws Exception {
		Ascoltatore ascoltatore = avviaSync(home);
		alSecondo(home, 185, () -> Ambiente.principale(home) instanceof FragmentWeb);
		// sync stops during the game and starts again (the notice comes only the first time)
		pulsante(home).performClick();
		pulsante(home).performClick();
		// Waits for the same listener object to listen again.
		Ambiente.aspetta(ascoltatore::isListening);
		// Repeats second 45 until the home's eventoCorrente field is no longer null.
		alSecondo(home, 45, () -> {
			try {
				return valore(home, "eventoCorrente") != null;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// One more payload at 45 must show the card again, even though it was shown before the
		// stop.
		payload(home, 0, 101, 45);
		assertTrue(Ambiente.principale(home) instanceof FragmentWeb);
		assertTrue(url(Ambiente.principale(home)).startsWith(ambiente.server.base() + "/contenuti/scheda?evento=101&token="));
	}

	@Test
	public void sulTelefonoDopoUnGiocoInterrottoLaSincronizzazioneMostraDiNuovo() throws Exception {
		giocoInterrotto(Ambiente.accedi(HomeSmartPhone.class, "Giulia", "stella12"));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void sulTabletDopoUnGiocoInterrottoLaSincronizzazioneMostraDiNuovo() throws Exception {
		giocoInterrotto(Ambiente.accedi(HomeTablet.class, "Giulia", "stella12"));
	}

	private void promptDiUnAltroProgramma(SuperActivity home) throws Exception {
		avviaSync(home);
		alSecondo(home, 185, () -> Ambiente.principale(home) instanceof FragmentWeb);
		// during the game the prompt is built for this programme, with nothing new to ask yet
		payload(home, 0, 101, 190);
		// the TV moves on to another programme, whose quiz comes while the game still runs
		Ambiente.aspetta(() -> {
			try {
				payload(home, 0, 102, 200);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
		});
		assertEquals("Sta arrivando un nuovo evento, vuoi visualizzarlo?", Ambiente.messaggioDialog());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(url(Ambiente.principale(home)).startsWith(ambiente.server.base() + "/contenuti/quiz?evento=102&token="));
	}

	@Test
	public void sulTelefonoIlPromptDiUnNuovoProgrammaApreIlSuoContenuto() throws Exception {
		promptDiUnAltroProgramma(Ambiente.accedi(HomeSmartPhone.class, "Giulia", "stella12"));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void sulTabletIlPromptDiUnNuovoProgrammaApreIlSuoContenuto() throws Exception {
		promptDiUnAltroProgramma(Ambiente.accedi(HomeTablet.class, "Giulia", "stella12"));
	}
}
