package it.peldatra.deagostini;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import it.peldatra.deagostini.fragment.FragmentHome;
import it.peldatra.deagostini.fragment.smartphone.FragmentHomeSmartphone;
import it.peldatra.deagostini.tools.Chiamate;
import it.peldatra.deagostini.tools.Controllore;
import it.peldatra.deagostini.tools.Ids;
import superserver.SuperServer;

/**
 * What every test shares: a fresh server stand-in on this machine, the app's config URLs pointed
 * at it, a clean Controllore, and a way to let the server's replies reach the main looper.
 */
public class Ambiente {

	private static final String CONFIG_SMARTPHONE = Ids.CONFIG_URL_SMARTPHONE;
	private static final String CONFIG_TABLET = Ids.CONFIG_URL_TABLET;

	public final SuperServer server;

	public Ambiente() throws Exception {
		server = new SuperServer(0);
		server.avvia();
		// the setting super.server points the app at a stand-in started apart; by default, this one
		puntaA(System.getProperty("super.server", server.base()));
		// each test is a fresh start of the app: its singletons begin anew
		Field istanza = Controllore.class.getDeclaredField("instance");
		istanza.setAccessible(true);
		istanza.set(null, null);
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1ec7ab1e0dd00d");
	}

	/** Points the app's config URLs at the given server, in place of the host they name. */
	public static void puntaA(String base) {
		Ids.CONFIG_URL_SMARTPHONE = CONFIG_SMARTPHONE.replaceFirst("^http://[^/]+", base);
		Ids.CONFIG_URL_TABLET = CONFIG_TABLET.replaceFirst("^http://[^/]+", base);
	}

	/**
	 * Stops the server stand-in once the requests that the test started have ended and their
	 * replies have been delivered, so that nothing of one test reaches the next.
	 */
	public void chiudi() {
		// quiet at two checks in a row, the looper run in between: what ended before the first is delivered
		int[] quiete = new int[1];
		aspetta(() -> (quiete[0] = nienteInCorso() ? quiete[0] + 1 : 0) == 2);
		server.ferma();
	}

	/** No call to the server (Chiamate) and no image load (the image loader's pools) under way. */
	private static boolean nienteInCorso() {
		try {
			Field campo = Chiamate.class.getDeclaredField("inCorso");
			campo.setAccessible(true);
			if (!((Map<?, ?>) campo.get(null)).isEmpty())
				return false;
			campo = ImageLoader.class.getDeclaredField("engine");
			campo.setAccessible(true);
			Object motore = campo.get(ImageLoader.getInstance());
			if (motore == null)
				return true;
			for (String nome : new String[] { "taskDistributor", "taskExecutor", "taskExecutorForCachedImages" }) {
				campo = motore.getClass().getDeclaredField(nome);
				campo.setAccessible(true);
				ThreadPoolExecutor pool = (ThreadPoolExecutor) campo.get(motore);
				if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
					return false;
			}
			return true;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper until the condition holds (the replies come from other threads). */
	public static void aspetta(BooleanSupplier condizione) {
		long fine = System.currentTimeMillis() + 120000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condizione.getAsBoolean())
				return;
			assertTrue("condition not met in time", System.currentTimeMillis() < fine);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Lets pending replies arrive for a moment, for steps whose outcome is that nothing changes. */
	public static void lascia() {
		long fine = System.currentTimeMillis() + 400;
		while (System.currentTimeMillis() < fine) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Starts the launcher and answers the activity it opens, set up, once the replies arrive. */
	public static <T extends Activity> T avvia(Class<T> home) {
		final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		final Intent[] aperta = new Intent[1];
		aspetta(() -> (aperta[0] = shadowOf(splash).getNextStartedActivity()) != null);
		assertTrue(splash.isFinishing());
		assertTrue(aperta[0].getComponent().getClassName().equals(home.getName()));
		ActivityController<T> controller = Robolectric.buildActivity(home, aperta[0]).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	public static Fragment principale(FragmentActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.contenitore_fragment_principale);
	}

	public static Fragment secondario(FragmentActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.contenitore_fragment_secondario);
	}

	/**
	 * Starts the app and logs in with a password through the login screens, as a user would:
	 * the "already registered" link (in the main pane on a phone, in the secondary pane on a
	 * tablet), nickname, password, entra; answers the home activity once its home tab shows.
	 */
	public static <T extends SuperActivity> T accedi(Class<T> classe, String nickname, String password) {
		T home = avvia(classe);
		View link = home instanceof HomeTablet ? secondario(home).getView().findViewById(R.id.gia_registrato_layout)
				: principale(home).getView().findViewById(R.id.gia_registrato_layout);
		link.performClick();
		View login = principale(home).getView();
		scrivi(login, R.id.nickname, nickname);
		scrivi(login, R.id.password, password);
		login.findViewById(R.id.entra).performClick();
		aspetta(() -> principale(home) instanceof FragmentHomeSmartphone || principale(home) instanceof FragmentHome);
		return home;
	}

	public static String testo(View vista, int id) {
		return ((TextView) vista.findViewById(id)).getText().toString();
	}

	public static void scrivi(View vista, int id, String testo) {
		((TextView) vista.findViewById(id)).setText(testo);
	}

	/** The message of the dialog on screen, waiting for it to appear. */
	public static String messaggioDialog() {
		aspetta(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView testo = dialog.findViewById(android.R.id.message);
		assertNotNull(testo);
		return testo.getText().toString();
	}
}
