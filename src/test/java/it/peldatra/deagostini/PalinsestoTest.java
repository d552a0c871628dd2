/*
 * Checks the home's "on now / next" panel, the In TV pager, the programme detail's reminders and
 * the notifications list, on phone and tablet, with the server's clock fixed so the schedule is
 * deterministic. Before each test a fresh Ambiente is built and Palinsesto.orologio is fixed;
 * afterwards the server is closed and the system clock restored, because the clock is a static
 * shared by every test. Reminders live on the server's user as a map from id to kind, single
 * episodes as "1" and whole series as "2". Tests seed that map before logging in to control what
 * the app shows, and read it after each confirmation to see what the app sent.
 */
package it.peldatra.deagostini;

import static it.peldatra.deagostini.Ambiente.testo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Map;

import it.peldatra.deagostini.fragment.FragmentTVDettaglio;
import it.peldatra.deagostini.fragment.FragmentTVDettaglioTablet;
import it.peldatra.deagostini.oggetti.Program;
import it.peldatra.deagostini.tools.Controllore;
import superserver.Palinsesto;

/**
 * Home, In TV, the programme detail with its reminders and the notifications list, on phone and
 * tablet, against the stand-in's schedule at a fixed time: Wednesday 16/12/2026 at 18:00, when
 * "Gioca con Super" (17:30) is on and "Super Film" (20:30) comes next.
 */
@RunWith(RobolectricTestRunner.class)
public class PalinsestoTest {

	/**
	 * A single-episode reminder id: programme id, a dash, then day and start time. It uses the
	 * same dash-plus-day form that pagina searches for.
	 */
	private static final String GIOCA = "11-202612161730";
	private Ambiente ambiente;

	@Before
	public void prepara() throws Exception {
		ambiente = new Ambiente();
		// The clock is fixed before any login, so the home's first schedule reply is already
		// computed at that time.
		alle("2026-12-16T18:00");
	}

	@After
	public void chiudi() {
		ambiente.chiudi();
		// Restores the static clock; without this, later tests in the same JVM would keep the
		// fixed time.
		Palinsesto.orologio = Clock.systemDefaultZone();
	}

	private static void alle(String ora) {
		ZoneId zona = ZoneId.systemDefault();
		// The local time is read in the system zone, so the clock's instant falls on the same
		// hours the screens print.
		Palinsesto.orologio = Clock.fixed(LocalDateTime.parse(ora).atZone(zona).toInstant(), zona);
	}

	private Map<String, String> promemoria() {
		// The test user's reminder map on the server: tests put entries into it before logging in
		// and compare it after confirmations.
		return ambiente.server.perNickname("Giulia").promemoria;
	}

	private static View clic(SuperActivity home, int id) {
		home.findViewById(id).performClick();
		// Reads the main fragment's view right after the click, with no wait. schermo is used
		// instead where the new fragment arrives later.
		return Ambiente.principale(home).getView();
	}

	/** Waits for the main fragment to be of the class and answers its view. */
	private static View schermo(SuperActivity home, Class<?> classe) {
		// Polls until the main fragment has the class, because some detail screens are replaced
		// only after a reply.
		Ambiente.aspetta(() -> classe.isInstance(Ambiente.principale(home)));
		return Ambiente.principale(home).getView();
	}

	/** Answers the dialog's message and confirms it with its OK button. */
	private static String conferma() {
		// The message is read before the click, since the click dismisses the dialog. lascia then
		// lets the request the confirmation sends finish before the caller asserts.
		String messaggio = Ambiente.messaggioDialog();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ambiente.lascia();
		return messaggio;
	}

	private static int immagine(View v, int id) {
		// getCreatedFromResId gives the resource id the drawable came from, so it can be compared
		// with R.drawable constants.
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Opens In TV from its tab and answers the pager once the days are in. */
	private static ViewPager inTv(SuperActivity home) {
		ViewPager pager = clic(home, R.id.in_tv_btn).findViewById(R.id.pager_tv);
		// Pages are built only after the days arrive. More than one child is needed so that pagina
		// has neighbouring days to search.
		Ambiente.aspetta(() -> pager.getAdapter() != null && pager.getChildCount() > 1);
		return pager;
	}

	/** The page whose first programme starts on the given day (yyyyMMdd). */
	private static ListView pagina(ViewPager pager, String giorno) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView lista = (ListView) pager.getChildAt(i);
			// A page is recognised by its first programme's id containing a dash followed by the
			// day, as in the GIOCA form.
			if (((Program) lista.getAdapter().getItem(0)).get("id").contains("-" + giorno))
				return lista;
		}
		// Only pages currently attached to the pager are searched, so a day far from the current
		// page ends up here.
		throw new AssertionError("no page for " + giorno);
	}

	// ---- 1. home: on now and next ----

	@Test
	public void sulTelefonoLaHomeMostraInOndaEASeguireEApreIlDettaglio() {
		HomeSmartPhone home = Ambiente.accedi(HomeSmartPhone.class, "Giulia", "stella12");
		// The next programme's time appearing shows the schedule reply has reached the home, so
		// its images are ready to click.
		Ambiente.aspetta(() -> testo(Ambiente.principale(home).getView(), R.id.orario_seguente).equals("20:30"));
		View dettaglio = clic(home, R.id.image_a_seguire);
		assertTrue(Ambiente.principale(home) instanceof FragmentTVDettaglio);
		assertEquals("20:30", testo(dettaglio, R.id.orario_avviso));
		dettaglio.findViewById(R.id.back).performClick();
		// Back rebuilds the home asynchronously; the wait ensures the on-air image exists before
		// it is clicked.
		Ambiente.aspetta(() -> Ambiente.principale(home).getView().findViewById(R.id.image_in_onda) != null);
		assertEquals("17:30", testo(clic(home, R.id.image_in_onda), R.id.orario_avviso));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void sulTabletLaHomeMostraInOndaEASeguireEApreIlDettaglio() {
		HomeTablet home = Ambiente.accedi(HomeTablet.class, "Giulia", "stella12");
		Ambiente.aspetta(() -> testo(Ambiente.secondario(home).getView(), R.id.ora_a_seguire).equals("20:30"));
		home.findViewById(R.id.immagine_corrente_piccola).performClick();
		View dettaglio = schermo(home, FragmentTVDettaglioTablet.class);
		assertEquals("Avvisami alla puntata delle 17:30", testo(dettaglio, R.id.avvisami));
	}

	// ---- 2. In TV: one page a day, the arrows, a programme's detail ----

	@Test
	public void sulTelefonoInTvVaTraIGiorniEApreUnProgramma() {
		HomeSmartPhone home = Ambiente.accedi(HomeSmartPhone.class, "Giulia", "stella12");
		ViewPager pager = inTv(home);
		View tv = Ambiente.principale(home).getView();
		// Seven pages, one per day.
		assertEquals(7, pager.getAdapter().getCount());
		assertEquals("mercoledì 16/12", testo(tv, R.id.giorno));
		tv.findViewById(R.id.freccia_destra).performClick();
		tv.findViewById(R.id.freccia_destra).performClick();
		// Right twice and left once is one day forward in net, so the header moves to the
		// following day.
		tv.findViewById(R.id.freccia_sinistra).performClick();
		assertEquals("giovedì 17/12", testo(tv, R.id.giorno));
		// Lets the pager settle after the arrows before its pages are searched.
		Ambiente.lascia();
		// Position 2 is the third programme of that day; opening it also stores the programme in
		// Controllore, which the last assertion reads.
		pagina(pager, "20261217").performItemClick(null, 2, 2);
		assertEquals("13:00", testo(schermo(home, FragmentTVDettaglio.class), R.id.orario_avviso));
		assertEquals("Gioca con Super", Controllore.getInstance().getProgramma().get("name"));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void sulTabletInTvVaTraIGiorniEApreUnProgramma() {
		HomeTablet home = Ambiente.accedi(HomeTablet.class, "Giulia", "stella12");
		ViewPager pager = inTv(home);
		View tv = Ambiente.principale(home).getView();
		tv.findViewById(R.id.freccia_destra).performClick();
		assertEquals("giovedì 17/12", testo(tv, R.id.giorno));
		tv.findViewById(R.id.freccia_sinistra).performClick();
		assertEquals("mercoledì 16/12", testo(tv, R.id.giorno));
		// Position 5 on today's page opens the later programme, whose reminder button names its
		// start time.
		pagina(pager, "20261216").performItemClick(null, 5, 5);
		assertEquals("Avvisami alla puntata delle 20:30", testo(schermo(home, FragmentTVDettaglioTablet.class), R.id.avvisami));
	}

	/** Today's page shows first the programme before the one on air (passato: over); other days start at the top. */
	@Test
	public void laPaginaDiOggiScorreAlProgrammaPrimaDiQuelloInOnda() {
		HomeSmartPhone home = Ambiente.accedi(HomeSmartPhone.class, "Giulia", "stella12");
		ViewPager pager = inTv(home);
		// At 18:00 the first visible row is the one before the programme on air. On the next day
		// no programme is marked over, so the list starts at 0.
		assertEquals(3, pagina(pager, "20261216").getFirstVisiblePosition());
		assertEquals(0, pagina(pager, "20261217").getFirstVisiblePosition());
		// After moving the clock, inTv is opened again so the pages are rebuilt and scrolled at
		// the new time.
		alle("2026-12-16T23:00");
		// At 23:00 one more programme has started than at 18:00, so the list starts one row lower.
		assertEquals(4, pagina(inTv(home), "20261216").getFirstVisiblePosition());
		alle("2026-12-16T08:00");
		assertEquals(0, pagina(inTv(home), "20261216").getFirstVisiblePosition());
	}

	// ---- 3. the detail's reminders: one episode, every episode ----

	@Test
	public void sulTelefonoIPromemoriaSiAccendonoESiSpengono() {
		HomeSmartPhone home = Ambiente.accedi(HomeSmartPhone.class, "Giulia", "stella12");
		Ambiente.aspetta(() -> testo(Ambiente.principale(home).getView(), R.id.orario_seguente).equals("20:30"));
		View d = clic(home, R.id.image_in_onda);
		// Turning on a single-episode reminder adds GIOCA with kind "1", hides the single button
		// and relabels the series button as "turn off" with the episode's time.
		d.findViewById(R.id.avviso_singolo).performClick();
		assertEquals("Ti avviseremo quando inizia Gioca con Super.", conferma());
		assertEquals(Map.of(GIOCA, "1"), promemoria());
		assertEquals(View.GONE, d.findViewById(R.id.avviso_singolo).getVisibility());
		assertEquals("DISATTIVA AVVISO 17:30", testo(d, R.id.avviasami) + " " + testo(d, R.id.orario_avvisa_sempre));
		assertTrue(d.findViewById(R.id.avviasami).isShown());
		// While a single reminder is set, the series button removes it rather than adding a series
		// reminder.
		d.findViewById(R.id.avvisa_sempre).performClick();
		assertEquals("Avviso per Gioca con Super tolto.", conferma());
		assertTrue(promemoria().isEmpty());
		assertEquals("AVVISAMI", testo(d, R.id.avviasami));
		// Tapped again with nothing set, the same button adds the series reminder, keyed by the
		// bare programme id with kind "2".
		d.findViewById(R.id.avvisa_sempre).performClick();
		assertEquals("Ti avviseremo a ogni puntata di Gioca con Super.", conferma());
		assertEquals(Map.of("11", "2"), promemoria());
		assertEquals(R.drawable.notification_all_button_on, immagine(d, R.id.immagine_avvisa_sempre));
		// A fourth tap removes the series reminder, and the single-episode button shows again.
		d.findViewById(R.id.avvisa_sempre).performClick();
		conferma();
		assertTrue(promemoria().isEmpty());
		assertEquals(View.VISIBLE, d.findViewById(R.id.avviso_singolo).getVisibility());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void sulTabletIPromemoriaSiAccendonoESiSpengono() {
		HomeTablet home = Ambiente.accedi(HomeTablet.class, "Giulia", "stella12");
		Ambiente.aspetta(() -> testo(Ambiente.secondario(home).getView(), R.id.ora_a_seguire).equals("20:30"));
		// On the tablet the small next-programme image opens the detail of the programme that
		// comes next.
		home.findViewById(R.id.immagine_prossima_piccola).performClick();
		View d = schermo(home, FragmentTVDettaglioTablet.class);
		d.findViewById(R.id.avviso_singolo).performClick();
		assertEquals("Ti avviseremo quando inizia Super Film.", conferma());
		// The tablet keeps the single button visible after a single reminder; only the series
		// label switches to "turn off".
		assertEquals("DISATTIVA AVVISO", testo(d, R.id.avvisa_sempre_testo));
		d.findViewById(R.id.avvisa_sempre).performClick();
		conferma();
		assertEquals("Avvisami sempre", testo(d, R.id.avvisa_sempre_testo));
		d.findViewById(R.id.avvisa_sempre).performClick();
		assertEquals("Ti avviseremo a ogni puntata di Super Film.", conferma());
		assertEquals(Map.of("13", "2"), promemoria());
		assertEquals(View.GONE, d.findViewById(R.id.avviso_singolo).getVisibility());
		d.findViewById(R.id.avvisa_sempre).performClick();
		conferma();
		assertTrue(promemoria().isEmpty());
	}

	/** The detail's state follows pianificato/tipo from the server, and removal sends that tipo's id. */
	@Test
	public void ilDettaglioSegueTipoEToglieConIlSuoId() {
		// Seeded before login, so the detail reads each programme's reminder state from the server
		// reply rather than from earlier taps.
		promemoria().put(GIOCA, "1");
		promemoria().put("13", "2");
		HomeSmartPhone home = Ambiente.accedi(HomeSmartPhone.class, "Giulia", "stella12");
		Ambiente.aspetta(() -> testo(Ambiente.principale(home).getView(), R.id.orario_seguente).equals("20:30"));
		View d = clic(home, R.id.image_in_onda);
		assertEquals("17:30", testo(d, R.id.orario_avvisa_sempre));
		assertEquals(R.drawable.notification_one_button_on, immagine(d, R.id.immagine_avvisa_sempre));
		// The on-air programme has a single reminder, so removal sends that episode's id and
		// leaves the other programme's series entry in place.
		d.findViewById(R.id.avvisa_sempre).performClick();
		conferma();
		assertEquals(Map.of("13", "2"), promemoria());
		d.findViewById(R.id.back).performClick();
		Ambiente.aspetta(() -> Ambiente.principale(home).getView().findViewById(R.id.image_a_seguire) != null);
		// The next programme has a series reminder, so its single button is hidden and the series
		// image shows "all on".
		d = clic(home, R.id.image_a_seguire);
		assertEquals(View.GONE, d.findViewById(R.id.avviso_singolo).getVisibility());
		assertEquals(R.drawable.notification_all_button_on, immagine(d, R.id.immagine_avvisa_sempre));
		d.findViewById(R.id.avvisa_sempre).performClick();
		conferma();
		assertTrue(promemoria().isEmpty());
	}

	/** A refusal (here the session is gone) shows the server's message and leaves the state as it was. */
	@Test
	public void unRifiutoMostraIlMessaggioELasciaLoStato() {
		HomeSmartPhone home = Ambiente.accedi(HomeSmartPhone.class, "Giulia", "stella12");
		Ambiente.aspetta(() -> testo(Ambiente.principale(home).getView(), R.id.orario_seguente).equals("20:30"));
		View d = clic(home, R.id.image_in_onda);
		// Dropping every session makes the server refuse the next requests. Both buttons then show
		// its message, and the view keeps its previous state.
		ambiente.server.sessioni.clear();
		d.findViewById(R.id.avviso_singolo).performClick();
		assertEquals("Sessione non valida.", conferma());
		d.findViewById(R.id.avvisa_sempre).performClick();
		assertEquals("Sessione non valida.", conferma());
		assertEquals(View.VISIBLE, d.findViewById(R.id.avviso_singolo).getVisibility());
		assertEquals("AVVISAMI", testo(d, R.id.avviasami));
	}

	// ---- 4. notifications ----

	private static String riga(ListView lista, int i) {
		// A null convertView makes the adapter build a fresh row. The header appears only on a
		// group's first row, so a row reads as "header|name|time" with an empty header elsewhere.
		View r = lista.getAdapter().getView(i, null, lista);
		return (r.findViewById(R.id.header).getVisibility() == View.VISIBLE ? testo(r, R.id.header) : "") + "|"
				+ testo(r, R.id.nome_epg) + "|" + testo(r, R.id.orario_epg);
	}

	private static ListView notifiche(SuperActivity home) {
		// Notifications are opened through the side menu, which must be opened first.
		home.findViewById(R.id.menu).performClick();
		ListView lista = clic(home, R.id.notifiche).findViewById(R.id.lista_notifiche);
		Ambiente.aspetta(() -> lista.getAdapter() != null);
		return lista;
	}

	@Test
	public void sulTelefonoLeNotificheElencanoIPromemoriaETolgonoQuelloToccato() {
		promemoria().put(GIOCA, "1");
		promemoria().put("13", "2");
		HomeSmartPhone home = Ambiente.accedi(HomeSmartPhone.class, "Giulia", "stella12");
		ListView lista = notifiche(home);
		assertEquals(2, lista.getAdapter().getCount());
		assertEquals("Singoli Eventi|Gioca con Super|16/12 17:30", riga(lista, 0));
		// A series reminder row shows "sempre" in place of a date and time.
		assertEquals("Serie Intere|Super Film|sempre", riga(lista, 1));
		assertEquals(View.GONE, Ambiente.principale(home).getView().findViewById(R.id.nessuna_notifica).getVisibility());
		// Tapping a row asks to remove that row's reminder; the confirmation sends the removal.
		lista.performItemClick(null, 0, 0);
		assertEquals("Avviso per Gioca con Super tolto.", conferma());
		assertEquals(Map.of("13", "2"), promemoria());
		// The list reloads after the removal reply, so its count is polled until it drops.
		Ambiente.aspetta(() -> lista.getAdapter().getCount() == 1);
		assertEquals("Serie Intere|Super Film|sempre", riga(lista, 0));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void sulTabletLeNotificheTolgonoLUltimoEMostranoIlVuoto() {
		promemoria().put("13", "2");
		HomeTablet home = Ambiente.accedi(HomeTablet.class, "Giulia", "stella12");
		ListView lista = notifiche(home);
		assertEquals("Serie Intere|Super Film|sempre", riga(lista, 0));
		lista.performItemClick(null, 0, 0);
		conferma();
		// Removing the last reminder empties the list, and the "no notifications" view becomes
		// visible.
		Ambiente.aspetta(() -> lista.getAdapter().getCount() == 0);
		assertTrue(promemoria().isEmpty());
		assertEquals(View.VISIBLE, Ambiente.principale(home).getView().findViewById(R.id.nessuna_notifica).getVisibility());
	}

	/** Without the server the list can't come: the error is shown and the loading popup goes once it is read. */
	@Test
	public void senzaServerLeNotificheMostranoLErroreEChiudonoIlCaricamento() {
		HomeSmartPhone home = Ambiente.accedi(HomeSmartPhone.class, "Giulia", "stella12");
		// The server is closed after login, so only the notifications request meets a network
		// failure.
		ambiente.chiudi();
		home.findViewById(R.id.menu).performClick();
		clic(home, R.id.notifiche);
		assertEquals("Si sono verificati degli errori di rete!", conferma());
		// The loading popup fragment must be gone once the error dialog is confirmed.
		assertEquals(null, home.getSupportFragmentManager().findFragmentByTag("CARICAMENTO_POPUP"));
	}
}
