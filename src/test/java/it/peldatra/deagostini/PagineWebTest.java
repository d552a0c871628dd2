/*
 * Drives the logged-in home's web screens on phone and tablet and checks both the addresses its
 * WebView loads and how the app answers what the pages ask. Each test gets a fresh Ambiente before
 * it runs and closes it afterwards. The shared `pagine` and `superInterface` bodies take the home
 * class, so one body covers both layouts. The page HTML is fetched straight from the server with
 * `pagina`, and its links and SuperInterface calls are replayed against the clients and JavaScript
 * object the app registered on the WebView, so the tests follow whatever the served page contains.
 */
package it.peldatra.deagostini;

import static it.peldatra.deagostini.Ambiente.accedi;
import static it.peldatra.deagostini.Ambiente.principale;
import static it.peldatra.deagostini.MenuTest.voce;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import it.peldatra.deagostini.fragment.FragmentGiochiNuovaWeb;
import it.peldatra.deagostini.fragment.smartphone.registrazione.RegistrazioneSmartphoneZero;

/** The web screens: credits, partecipa and the games tab, and what their pages ask of the app. */
@RunWith(RobolectricTestRunner.class)
public class PagineWebTest {

	/**
	 * Per-test environment holding the local server; built in prepara and closed in chiudi, so no
	 * server outlives a test.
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

	private static WebView web(SuperActivity home) {
		// The main fragment's web_home view. Credits, partecipa and the games tab all load into
		// it, so each lookup reads the URL loaded most recently.
		return principale(home).getView().findViewById(R.id.web_home);
	}

	private String pagina(String percorso) throws Exception {
		// Reads the served page as UTF-8 over a plain URL connection, outside the WebView, so that
		// its links and calls can be found with regexes.
		return new String(new URL(ambiente.server.base() + percorso).openStream().readAllBytes(), UTF_8);
	}

	private static void tabGiochi(SuperActivity home) {
		// The games tab is reached by tapping premi_btn through MenuTest's click helper.
		MenuTest.clic(home.findViewById(R.id.premi_btn));
	}

	// ---- 5. credits, partecipa and the games tab ----

	@Test
	public void pagineSulTelefono() throws Exception {
		pagine(HomeSmartPhone.class);
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void pagineSulTablet() throws Exception {
		pagine(HomeTablet.class);
	}

	private void pagine(Class<? extends SuperActivity> classe) throws Exception {
		// Logs in with the test user's nickname and password; partecipa's URL later expects that
		// same nickname.
		SuperActivity home = accedi(classe, "Giulia", "stella12");
		String base = ambiente.server.base();
		voce(home, R.id.credits);
		assertEquals(base + "/credits", shadowOf(web(home)).getLastLoadedUrl());
		// the phone opens the credits as an outside link: its page gets no SuperInterface
		if (home instanceof HomeSmartPhone)
			assertNull(shadowOf(web(home)).getJavascriptInterface("SuperInterface"));

		// the nickname of partecipa's address comes with the home's reply, shown in the header
		Ambiente.aspetta(() -> ((TextView) home.findViewById(R.id.username)).getText().length() > 0);
		// Opened only after the header shows the nickname, because partecipa's URL is built with
		// the nickname from the home's reply.
		voce(home, R.id.partecipa);
		assertEquals(base + "/partecipa?stato=5&nickname=Giulia", shadowOf(web(home)).getLastLoadedUrl());
		// the page's file input: the chosen file, then a cancelled choice, reach the page's callback
		List<Uri> ricevuti = new ArrayList<>();
		Uri file = Uri.parse("content://media/external/images/media/7");
		// Two rounds: the first returns a data Intent with RESULT_OK, the second a null Intent
		// with RESULT_CANCELED. The callback must therefore receive the file and then null.
		Intent[] risposte = { new Intent().setData(file), null };
		for (Intent risposta : risposte) {
			// The callback appends whatever it is given to ricevuti; the app answers by starting a
			// chooser for a result, which the next line picks up.
			shadowOf(web(home)).getWebChromeClient().openFileChooser(ricevuti::add, "image/*", "");
			IntentForResult scelta = shadowOf(home).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_CHOOSER, scelta.intent.getAction());
			// The result goes back through the same chooser Intent, so the app can match it to the
			// pending file request.
			shadowOf(home).receiveResult(scelta.intent, risposta == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, risposta);
		}
		assertEquals(Arrays.asList(file, null), ricevuti);

		tabGiochi(home);
		assertEquals(base + "/giochi", shadowOf(web(home)).getLastLoadedUrl());
		// the games page's links open each game in its own screen, in its orientation
		Matcher link = Pattern.compile("href=\"([^\"]*action/[^\"]*)\"").matcher(pagina("/giochi"));
		String[] giochi = { "memory", "corsa" };
		int[] orientamenti = { ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE };
		for (int i = 0; i < giochi.length; i++) {
			assertTrue(link.find());
			// A true return means the WebView does not load the link itself; the app is expected
			// to start the game activity instead.
			assertTrue(shadowOf(web(home)).getWebViewClient().shouldOverrideUrlLoading(web(home), link.group(1)));
			Intent intent = shadowOf(home).getNextStartedActivity();
			assertEquals(FragmentGiochiNuovaWeb.class.getName(), intent.getComponent().getClassName());
			// The game activity is built from the Intent the home started, so it reads the same
			// extras that carry the game's address and orientation.
			Activity gioco = Robolectric.buildActivity(FragmentGiochiNuovaWeb.class, intent).setup().get();
			// The game's WebView is taken as the first child of the content view.
			WebView webGioco = (WebView) ((ViewGroup) gioco.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals(base + "/giochi/gioco/" + giochi[i], shadowOf(webGioco).getLastLoadedUrl());
			assertEquals(orientamenti[i], gioco.getRequestedOrientation());
		}
		// a link that only names an action, not action/<link>*<orientation>, opens no game
		Intent ultima = shadowOf(home).peekNextStartedActivity();
		assertTrue(shadowOf(web(home)).getWebViewClient().shouldOverrideUrlLoading(web(home), base + "/giochi?action=classifica"));
		assertSame(ultima, shadowOf(home).peekNextStartedActivity());
	}

	// ---- 6. what the pages ask through SuperInterface ----

	@Test
	public void superInterfaceSulTelefono() throws Exception {
		superInterface(HomeSmartPhone.class);
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void superInterfaceSulTablet() throws Exception {
		superInterface(HomeTablet.class);
	}

	/** Every SuperInterface call of the games page, made on the object the page sees, with its argument. */
	private void superInterface(Class<? extends SuperActivity> classe) throws Exception {
		SuperActivity home = accedi(classe, "Giulia", "stella12");
		tabGiochi(home);
		// The flag is set beforehand so the page's end-of-game call has something to clear; the
		// assertion after the loop reads it back.
		if (home instanceof HomeTablet)
			((HomeTablet) home).giocoInCorso = true;
		else
			((HomeSmartPhone) home).giocoInCorso = true;
		Object interfaccia = shadowOf(web(home)).getJavascriptInterface("SuperInterface");
		// Matches SuperInterface.name('argument') where the argument is single-quoted and holds no
		// quote. Each match is invoked by reflection with that string.
		Matcher chiamata = Pattern.compile("SuperInterface\\.(\\w+)\\('([^']*)'\\)").matcher(pagina("/giochi"));
		while (chiamata.find()) {
			Method metodo = interfaccia.getClass().getMethod(chiamata.group(1), String.class);
			// WebView exposes only @JavascriptInterface methods to page script, so a call the page
			// makes on an unannotated method would never reach the app.
			assertNotNull(metodo.getAnnotation(JavascriptInterface.class));
			metodo.invoke(interfaccia, chiamata.group(2));
			// Runs the work each call posts to the main thread before the next call, so later
			// calls see its effects.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// end of the game
		assertTrue(!(home instanceof HomeTablet ? ((HomeTablet) home).giocoInCorso : ((HomeSmartPhone) home).giocoInCorso));
		// share
		Intent scelta = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, scelta.getAction());
		// The chooser wraps the actual share Intent in EXTRA_INTENT.
		Intent condividi = scelta.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Ho vinto lo sfondo della settimana su Super!", condividi.getStringExtra(Intent.EXTRA_TEXT));
		// photo and video into Downloads
		ShadowDownloadManager scaricati = shadowOf((DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE));
		// Exactly two download requests, in call order: the photo first, then the video.
		assertEquals(2, scaricati.getRequestCount());
		assertEquals(ambiente.server.base() + "/img/F7941D.png", shadowOf(scaricati.getRequest(0)).getUri().toString());
		assertTrue(shadowOf(scaricati.getRequest(0)).getDestination().getPath().endsWith("/Download/F7941D.png"));
		assertTrue(shadowOf(scaricati.getRequest(1)).getDestination().getPath().endsWith("/Download/sigla.mp4"));
		assertEquals("Scarico Video", ShadowToast.getTextOfLatestToast());
		// the registration
		assertTrue(principale(home) instanceof RegistrazioneSmartphoneZero);
	}
}
