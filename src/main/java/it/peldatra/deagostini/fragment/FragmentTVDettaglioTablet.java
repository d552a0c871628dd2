/*
 * Shows the detail of the program held by Controllore: logo, card image, HTML description, a
 * second-screen marker, and two reminder controls whose labels and icons depend on the program's
 * "pianificato" and "tipo" entries. onCreateView runs init, initListener and riempiDati in that
 * order, because the listeners and riempiDati use the view fields that init binds. Each reminder
 * handler posts a parameter map to the "pianificaVisione" URL from the config. When the server
 * answers OK and the user confirms, the handler rewrites "pianificato" and "tipo" in that same
 * program map and calls riempiDati again to redraw, so the map is the state shared between display
 * and actions.
 */
package it.peldatra.deagostini.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.peldatra.deagostini.R;
import it.peldatra.deagostini.SuperActivity;
import it.peldatra.deagostini.fragment.dialog.CaricamentoPopup;
import it.peldatra.deagostini.oggetti.Program;
import it.peldatra.deagostini.tools.AnyTextView;
import it.peldatra.deagostini.tools.Chiamate;
import it.peldatra.deagostini.tools.Controllore;

import java.util.HashMap;

public class FragmentTVDettaglioTablet extends Fragment {

	// globali
	private ImageView back;
	private ImageView logo;
	private AnyTextView descrizione;
	private ImageView immagineProgramma;
	private LinearLayout avvisaSempre;
	private LinearLayout avvisoSingolo;
	private View mainView = null;
	private ImageView immagineAvvisoSempre = null;
	private TextView testoAvvisaSempre = null;
	private ImageView immagine = null;
	/**
	 * One instance serves both reminder handlers; the isAdded/isVisible guard skips show when it
	 * is already up, so a second tap during a request does not show it again.
	 */
	private CaricamentoPopup cp = new CaricamentoPopup();
	private TextView avvisami = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.tv_dettaglio, container, false);
		init();
		initListener();
		riempiDati();
		return mainView;
	}

	/**
	 * Reads the program from Controllore on every call, so rerunning it after the map changes
	 * redraws from the new values. Boolean.parseBoolean returns false for null or any text but
	 * "true" (any case), so a missing "secondscreen" hides the marker; INVISIBLE still keeps its
	 * space in the layout.
	 */
	private void riempiDati() {
		Program programma = Controllore.getInstance().getProgramma();

		if (Boolean.parseBoolean(programma.getProgrammaAssociato().get("secondscreen"))) {
			immagine.setVisibility(View.VISIBLE);
		} else {
			immagine.setVisibility(View.INVISIBLE);
		}

		// da rivedere
		if (Boolean.parseBoolean(programma.get("pianificato"))) {
			// While planned, the single-reminder row is hidden and the icon is chosen by "tipo":
			// "1" keeps the one-button-on icon already set, "2" switches to the all-button-on
			// icon, and any other value leaves the default icon and the old testoAvvisaSempre
			// text. "tipo" must be present here, since equalsIgnoreCase is called on it.
			avvisoSingolo.setVisibility(View.GONE);
			avvisami.setText("DISATTIVA AVVISO");
			immagineAvvisoSempre.setImageResource(R.drawable.notification_one_button_on);
			if (programma.get("tipo").equalsIgnoreCase("1")) {
				immagineAvvisoSempre.setImageResource(R.drawable.notification_one_button_on);
				testoAvvisaSempre.setText("DISATTIVA AVVISO");
			} else if (programma.get("tipo").equalsIgnoreCase("2")) {
				immagineAvvisoSempre.setImageResource(R.drawable.notification_all_button_on);
				testoAvvisaSempre.setText("DISATTIVA AVVISO");
			}
		} else {
			// Not planned: the row is shown and its label carries the "hour" value, e.g. "21:00"
			// gives "Avvisami alla puntata delle 21:00"; a missing key prints "null".
			avvisoSingolo.setVisibility(View.VISIBLE);
			avvisami.setText("Avvisami alla puntata delle " + programma.get("hour"));
			testoAvvisaSempre.setText("Avvisami sempre");
			immagineAvvisoSempre.setImageResource(R.drawable.notification_all_button);

		}

		// The loader fetches asynchronously with the shared Controllore.options and fills each
		// view when its image arrives.
		ImageLoader.getInstance().displayImage(programma.getProgrammaAssociato().get("logo"), logo,
				Controllore.options);
		ImageLoader.getInstance().displayImage(programma.getProgrammaAssociato().get("immagineScheda"),
				immagineProgramma, Controllore.options);
		descrizione.setText(Html.fromHtml(programma.getProgrammaAssociato().get("descrizione")));
		// Lets the description scroll inside its own view. The tracking event below is in
		// riempiDati, so it is sent again every time a reminder dialog calls riempiDati.
		descrizione.setMovementMethod(new ScrollingMovementMethod());
		// traccio il punto
		EasyTracker.getInstance(getActivity()).send(
				MapBuilder.createEvent("ACCESSO AREA", "IN TV " + programma.get("name"), null, null).build());
	}

	private void init() {
		back = (ImageView) mainView.findViewById(R.id.back);
		logo = (ImageView) mainView.findViewById(R.id.logo_program);
		descrizione = (AnyTextView) mainView.findViewById(R.id.program_description);
		immagineProgramma = (ImageView) mainView.findViewById(R.id.image_program);
		avvisaSempre = (LinearLayout) mainView.findViewById(R.id.avvisa_sempre);
		avvisoSingolo = (LinearLayout) mainView.findViewById(R.id.avviso_singolo);
		avvisami = (TextView) mainView.findViewById(R.id.avvisami);
		immagineAvvisoSempre = (ImageView) mainView.findViewById(R.id.immagine_avvisa_sempre);
		testoAvvisaSempre = (TextView) mainView.findViewById(R.id.avvisa_sempre_testo);
		immagine = (ImageView) mainView.findViewById(R.id.immagine_second_screen);
	}

	private void initListener() {

		// imposto il click del back al click
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With an empty back stack the tap does nothing. Otherwise a null name with
				// POP_BACK_STACK_INCLUSIVE pops every entry at once.
				if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
					getActivity().getSupportFragmentManager().popBackStackImmediate(null,
							FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}

		});

		// imposto il click del avvisami sempre: attiva o disattiva l'avviso sul server
		avvisaSempre.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Apro il popUp di caricamento
				if (cp != null && !cp.isAdded() && !cp.isVisible()) {
					cp.setCancelable(false);
					cp.show(getActivity().getSupportFragmentManager(), "CARICAMENTO_POPUP");
				}

				// Becomes the POST form parameters.
				final HashMap<String, String> mappa = new HashMap<String, String>();
				// Uses the program's "tipo" if it is present and non-empty, else "2". After a
				// disable, tipo is set to "", so the next request here sends "2".
				if (Controllore.getInstance().getProgramma().containsKey("tipo")
						&& !Controllore.getInstance().getProgramma().get("tipo").equalsIgnoreCase("")) {
					mappa.put("tipo", Controllore.getInstance().getProgramma().get("tipo"));
				} else {
					mappa.put("tipo", "2");
				}

				// Picks the action: azione "2" when already planned, "1" otherwise.
				boolean settato = Boolean.parseBoolean(Controllore.getInstance().getProgramma().get("pianificato"));

				// se è settato chiedo al server di disattivarlo
				if (settato) {
					EasyTracker.getInstance(getActivity()).send(
							MapBuilder.createEvent("NOTIFICHE OFF", Controllore.getInstance().getProgramma().get("name"),
									null, null).build());
					mappa.put("azione", "2");
					// For a disable, the id is the program's own when tipo is "1" and the
					// associated program's when it is "2"; any other tipo leaves "id" out of the
					// map.
					if (Controllore.getInstance().getProgramma().get("tipo").equalsIgnoreCase("1")) {
						mappa.put("id", Controllore.getInstance().getProgramma().get("id"));
					} else if (Controllore.getInstance().getProgramma().get("tipo").equalsIgnoreCase("2")) {
						mappa.put("id", Controllore.getInstance().getProgramma().getProgrammaAssociato().get("id"));
					}
					// altrimenti faccio il contrario
				} else {
					EasyTracker.getInstance(getActivity()).send(
							MapBuilder.createEvent("NOTIFICHE ON", Controllore.getInstance().getProgramma().get("name"),
									null, null).build());
					mappa.put("azione", "1");
					// An enable always uses the associated program's id, together with the tipo
					// chosen above.
					mappa.put("id", Controllore.getInstance().getProgramma().getProgrammaAssociato().get("id"));
				}

				// Here the push ID is HTML-escaped; the single-reminder handler sends it as is.
				// UserID falls back to the literal "token" when the preference was never saved.
				mappa.put("token", android.text.TextUtils.htmlEncode(Controllore.getInstance().ID_PUSH));
				mappa.put(
						"UserID",
						getActivity().getSharedPreferences("SUPER_PREFERENCES", Context.MODE_PRIVATE).getString("token",
								"token"));

				String url = Controllore.getInstance().getConfig().get("pianificaVisione");
				Chiamate.post(url, new RequestParams(mappa), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String risposta) {
						try {
							// Dismisses first. Any exception from parsing or building the dialog
							// goes to onFailure, which dismisses again and shows the network
							// error. The host must be a SuperActivity; its Pair gives the status
							// in first and the message in second.
							cp.dismiss();
							final Pair<String, String> parsaResponse = ((SuperActivity) getActivity())
									.parsaResponse(risposta);
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage(parsaResponse.second);
							builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The map changes only when the user taps OK. Closing the
									// dialog another way leaves it untouched. An OK enable sets
									// pianificato true and tipo "2"; an OK disable sets false and
									// tipo "". riempiDati runs even on a non-OK answer, redrawing
									// unchanged state.
									if (parsaResponse.first.equalsIgnoreCase("OK")
											&& !Boolean.parseBoolean(Controllore.getInstance().getProgramma()
													.get("pianificato"))) {
										Controllore.getInstance().getProgramma().put("pianificato", "true");
										Controllore.getInstance().getProgramma().put("tipo", "2");
									} else if (parsaResponse.first.equalsIgnoreCase("OK") && Boolean.parseBoolean(
											Controllore.getInstance().getProgramma().get("pianificato"))) {
										Controllore.getInstance().getProgramma().put("pianificato", "false");
										Controllore.getInstance().getProgramma().put("tipo", "");
									}
									riempiDati();
								}
							});
							builder.create().show();
						} catch (Exception e) {
							e.printStackTrace();
							onFailure(e, risposta);
						}
					}

					@Override
					public void onFailure(Throwable errore, String messaggio) {
						// Dismissal comes before the activity check, so it happens even when the
						// screen is gone.
						cp.dismiss();
						// the user may have left the screen while the request was out
						if (getActivity() == null)
							return;
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage("Si sono verifiacti degli errori di rete.");
						builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.create().show();
					}
				});
			}
		});

		// imposto il click sul avviso singolo
		avvisoSingolo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Apro il popUp di caricamento
				if (cp != null && !cp.isAdded() && !cp.isVisible()) {
					cp.setCancelable(false);
					cp.show(getActivity().getSupportFragmentManager(), "CARICAMENTO_POPUP");
				}

				// easyTrack
				EasyTracker.getInstance(getActivity()).send(
						MapBuilder.createEvent("NOTIFICHE ON", Controllore.getInstance().getProgramma().get("name"),
								null, null).build());

				// formo la mappa da inviare al server
				final HashMap<String, String> mappa = new HashMap<String, String>();
				// Always an enable of tipo "1" with the program's own id. There is no disable
				// path, because riempiDati hides this row while the program is planned.
				mappa.put("tipo", "1");
				mappa.put("azione", "1");
				mappa.put("id", Controllore.getInstance().getProgramma().get("id"));
				mappa.put("token", Controllore.getInstance().ID_PUSH);
				mappa.put(
						"UserID",
						getActivity().getSharedPreferences("SUPER_PREFERENCES", Context.MODE_PRIVATE).getString(
								"token", "token"));

				String url = Controllore.getInstance().getConfig().get("pianificaVisione");
				Chiamate.post(url, new RequestParams(mappa), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String risposta) {
						try {
							cp.dismiss();
							final Pair<String, String> parsaResponse = ((SuperActivity) getActivity())
									.parsaResponse(risposta);
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage(parsaResponse.second);
							builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// On OK, tipo "1" makes the next redraw show the one-button-on
									// icon, and the next tap on avvisaSempre sends a disable with
									// tipo "1" and the program's own id.
									if (parsaResponse.first.equalsIgnoreCase("OK")) {
										Controllore.getInstance().getProgramma().put("pianificato", "true");
										Controllore.getInstance().getProgramma().put("tipo", "1");
									}
									riempiDati();
								}
							});
							builder.create().show();
						} catch (Exception e) {
							onFailure(e, risposta);
						}
					}

					@Override
					public void onFailure(Throwable errore, String messaggio) {
						cp.dismiss();
						// the user may have left the screen while the request was out
						if (getActivity() == null)
							return;
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage("Si sono verifiacti degli errori di rete.");
						builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.create().show();
					}
				});
			}
		});

	}
}
