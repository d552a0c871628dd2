/*
 * Tests for the ranking tab on phone and tablet, each after a password login against a fresh local
 * server. They check the global list's order and row backgrounds, and switching to the weekly page
 * with its prizes WebView. They also cover the dialog shown when the server has no ranking and
 * sharing the weekly result through the chooser. The last three tests call aggiornaGrafica
 * directly with rankings built in the test, to pin down page count, tab visibility, the pre-API-17
 * WebView setup and when the header shows.
 */
package it.peldatra.deagostini;

import static it.peldatra.deagostini.Ambiente.testo;
import static it.peldatra.deagostini.Ambiente.aspetta;
import static it.peldatra.deagostini.Ambiente.principale;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.LinkedList;

import it.peldatra.deagostini.fragment.FragmentClassifica;
import it.peldatra.deagostini.oggetti.ItemClassifica;
import it.peldatra.deagostini.oggetti.OggettoClassifica;
import superserver.SuperServer.Utente;

@RunWith(RobolectricTestRunner.class)
public class ClassificaTest {

	private Ambiente ambiente;

	@Before
	public void prepara() throws Exception {
		ambiente = new Ambiente();
	}

	@After
	public void chiudi() {
		ambiente.chiudi();
	}

	/** Logs in as Giulia, opens the Classifica tab and answers its view once the ranking has arrived. */
	private static View apri(Class<? extends SuperActivity> classe) {
		SuperActivity home = Ambiente.accedi(classe, "Giulia", "stella12");
		home.findViewById(R.id.classifica_btn).performClick();
		// Waits for either outcome: the pager's adapter set once a ranking arrived, or an alert
		// dialog when there is none.
		aspetta(() -> principale(home) instanceof FragmentClassifica && (pager(principale(home).getView()).getAdapter() != null
				|| ShadowDialog.getLatestDialog() instanceof AlertDialog));
		return principale(home).getView();
	}

	private static ViewPager pager(View v) {
		return (ViewPager) v.findViewById(R.id.pager_classifica);
	}

	private static void pagina(View v, int tab) {
		v.findViewById(tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void classifica(Class<? extends SuperActivity> classe) {
		View v = apri(classe);
		assertEquals("2", testo(v, R.id.posizione));
		assertEquals("Classifica generale", testo(v, R.id.globale));
		ListView lista = (ListView) pager(v).getChildAt(0).findViewById(R.id.lista);
		String ordine = "";
		for (int i = 0; i < lista.getCount(); i++) {
			// Rows are built through the adapter with no recycled view, so every entry is checked
			// even if the list was never laid out on screen.
			View riga = lista.getAdapter().getView(i, null, lista);
			// Each row adds position, nickname, points, a colon and the position background's
			// resource id, then a space.
			ordine += testo(riga, R.id.posizione) + testo(riga, R.id.nome_utente) + testo(riga, R.id.punteggio) + ":"
					+ shadowOf(riga.findViewById(R.id.contenitore_posizione).getBackground()).getCreatedFromResId() + " ";
		}
		int sopra = R.drawable.chart_min_cinque, sotto = R.drawable.chart_circle;
		// Positions 1 to 3 carry the chart_min_cinque background, positions 4 and 5 chart_circle.
		assertEquals("1Luca410:" + sopra + " 2Giulia340:" + sopra + " 3Elena300:" + sopra + " 4Marco275:" + sotto + " 5Tommaso95:" + sotto + " ", ordine);
		pagina(v, R.id.settimanale);
		assertEquals(1, pager(v).getCurrentItem());
		// The header now shows the weekly position, 1, and switching back restores the global 2.
		assertEquals("1", testo(v, R.id.posizione));
		WebView premi = (WebView) pager(v).getChildAt(1).findViewById(R.id.web_home);
		assertEquals(ambiente.server.base() + "/premi", shadowOf(premi).getLastLoadedUrl());
		pagina(v, R.id.globale);
		assertEquals("2", testo(v, R.id.posizione));
	}

	@Test
	public void laClassificaSulTelefono() {
		classifica(HomeSmartPhone.class);
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void laClassificaSulTablet() {
		classifica(HomeTablet.class);
	}

	private void senzaClassifica(Class<? extends SuperActivity> classe) {
		// With no stelline for any user, the server returns no ranking, so the dialog appears and
		// the global tab is hidden.
		for (Utente u : ambiente.server.utenti.values())
			u.stelline = 0;
		View v = apri(classe);
		assertEquals("Non ci sono classifiche disponibili in questo momento!", Ambiente.messaggioDialog());
		// INVISIBLE here, while an empty global list in the direct tests gives GONE.
		assertEquals(View.INVISIBLE, v.findViewById(R.id.globale).getVisibility());
	}

	@Test
	public void senzaClassificaSulTelefono() {
		senzaClassifica(HomeSmartPhone.class);
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void senzaClassificaSulTablet() {
		senzaClassifica(HomeTablet.class);
	}

	private void condividi(Class<? extends SuperActivity> classe) {
		View v = apri(classe);
		pagina(v, R.id.settimanale);
		v.findViewById(R.id.condividi).performClick();
		String testo = "Su Super! questa settimana sono il numero 1 della classifica con 60 stelline!";
		assertEquals(testo, Ambiente.messaggioDialog());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent scelta = shadowOf((Activity) v.getContext()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, scelta.getAction());
		Intent invio = scelta.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " text/plain " + testo, invio.getAction() + " " + invio.getType() + " " + invio.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void condividereSulTelefono() {
		condividi(HomeSmartPhone.class);
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void condividereSulTablet() {
		condividi(HomeTablet.class);
	}

	/** A ranking with the user's two positions and lists of the given sizes. */
	private static OggettoClassifica dati(String globale, String settimanale, int voci, int vociSettimanali) {
		OggettoClassifica c = new OggettoClassifica();
		c.put("posizione_globale", globale);
		c.put("posizione_settimanale", settimanale);
		c.put("nomeGlobale", "");
		ItemClassifica voce = new ItemClassifica();
		voce.put("posizione", "1");
		voce.put("stelline", "9");
		voce.put("nickname", "Luca");
		// Every entry is the same ItemClassifica object, repeated voci times; a count of 0 gives
		// an empty list.
		c.setClassificaGlobale(new LinkedList<ItemClassifica>(Collections.nCopies(voci, voce)));
		c.setClassificaSettimanale(new LinkedList<ItemClassifica>(Collections.nCopies(vociSettimanali, voce)));
		return c;
	}

	private static FragmentClassifica frammento(View v) {
		return (FragmentClassifica) principale((SuperActivity) v.getContext());
	}

	@Test
	public void sempreDuePagineELaLinguettaSoloConLaClassificaGlobale() {
		View v = apri(HomeSmartPhone.class);
		// Each case is global entries, weekly entries, then the expected global-tab visibility.
		// The tab follows only the global list: shown for 2 entries whether the weekly list has 2
		// or 0, gone with none.
		for (int[] caso : new int[][] { { 2, 2, View.VISIBLE }, { 2, 0, View.VISIBLE }, { 0, 2, View.GONE } }) {
			frammento(v).aggiornaGrafica(dati("2", "1", caso[0], caso[1]));
			assertEquals(2, pager(v).getAdapter().getCount());
			assertNotNull(pager(v).getChildAt(0).findViewById(R.id.lista));
			assertNotNull(pager(v).getChildAt(1).findViewById(R.id.web_home));
			assertEquals(caso[2], v.findViewById(R.id.globale).getVisibility());
		}
	}

	@Test
	public void primaDellApi17LaPaginaDeiPremiNonHaSuperInterface() {
		View v = apri(HomeSmartPhone.class);
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is forced to 16 only around aggiornaGrafica and restored in finally, so no other
		// test sees it.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN);
		try {
			frammento(v).aggiornaGrafica(dati("2", "1", 2, 2));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		WebView premi = (WebView) pager(v).getChildAt(1).findViewById(R.id.web_home);
		assertEquals(ambiente.server.base() + "/premi", shadowOf(premi).getLastLoadedUrl());
		// Below API 17 the prizes page is still loaded, but no SuperInterface bridge is added.
		assertNull(shadowOf(premi).getJavascriptInterface("SuperInterface"));
	}

	/** Whether the position and the share button show, and the position shown. */
	private static String testata(View v) {
		// With VISIBLE being 0, the global page of the first case below gives 0/0 2.
		return v.findViewById(R.id.contenitore_posizione).getVisibility() + "/" + v.findViewById(R.id.contenitore_condivsione).getVisibility()
				+ " " + testo(v, R.id.posizione);
	}

	@Test
	public void laTestataSiVedeSeLaPaginaHaUnaPosizione() {
		View v = apri(HomeSmartPhone.class);
		int si = View.VISIBLE, no = View.GONE;
		// global position, weekly position, header on the global page, header on the prizes page
		String[][] casi = { { "2", "", si + "/" + si + " 2", no + "/" + no + " " }, { "", "3", si + "/" + si + " ", si + "/" + si + " 3" },
				{ "", "", no + "/" + no + " ", no + "/" + no + " " } };
		// Each case is checked right after aggiornaGrafica and again after the weekly tab is
		// clicked. Only a weekly position shows the header on the prizes page. The first check
		// shows it when either position is set, with empty text when only the weekly one is.
		for (String[] caso : casi) {
			frammento(v).aggiornaGrafica(dati(caso[0], caso[1], 1, 1));
			assertEquals(caso[2], testata(v));
			pagina(v, R.id.settimanale);
			assertEquals(caso[3], testata(v));
		}
	}
}
