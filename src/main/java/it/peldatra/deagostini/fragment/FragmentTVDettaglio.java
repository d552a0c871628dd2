/*
 * Shows the detail card of the program held in the Controllore singleton and lets the user switch
 * its notifications on or off. riempiDati reads the program's "pianificato" and "tipo" entries to
 * choose texts, icons and which buttons show. It also loads the logo, picture and HTML description
 * from the linked program. Both buttons show a blocking loading popup, post a form to the
 * "pianificaVisione" address from the config, and show the server's message. When the user
 * confirms an OK reply, the shared program map is updated and riempiDati redraws the card from it.
 */
package it.peldatra.deagostini.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

public class FragmentTVDettaglio extends Fragment {
	private View mainView = null;
	private ImageView back;
	private ImageView logo;
	private AnyTextView descrizione;
	private ImageView immagineProgramma;
	private LinearLayout avvisaSempre;

	private LinearLayout avvisoSingolo;

	private TextView orarioAvviso = null;
	private TextView orarioAvvisoSempre = null;
	private ImageView immagineAvvisoSempre = null;
	private ImageView immagine = null;

	/**
	 * One popup instance is reused by both buttons and dismissed by their response handlers.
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

	private void riempiDati() {
		Program programma = Controllore.getInstance().getProgramma();
		// parseBoolean is true only for "true" in any case, so a missing entry hides the
		// second-screen badge; INVISIBLE keeps its space in the layout.
		if (Boolean.parseBoolean(programma.getProgrammaAssociato().get("secondscreen"))) {
			immagine.setVisibility(View.VISIBLE);
		} else {
			immagine.setVisibility(View.INVISIBLE);
		}
		// A planned program hides the single-alert row, leaving only the "always" row to switch
		// the alert off; "tipo" must then be present, since equalsIgnoreCase is called on it. "1"
		// shows the alert's hour with the single icon, "2" shows "sempre" with the all icon, and
		// any other value keeps the single icon set just above.
		if (Boolean.parseBoolean(programma.get("pianificato"))) {
			avvisoSingolo.setVisibility(View.GONE);
			avvisami.setText("DISATTIVA AVVISO");
			immagineAvvisoSempre.setImageResource(R.drawable.notification_one_button_on);
			if (programma.get("tipo").equalsIgnoreCase("1")) {
				orarioAvvisoSempre.setText(programma.get("hour"));
				immagineAvvisoSempre.setImageResource(R.drawable.notification_one_button_on);
			} else if (programma.get("tipo").equalsIgnoreCase("2")) {
				orarioAvvisoSempre.setText("sempre");
				immagineAvvisoSempre.setImageResource(R.drawable.notification_all_button_on);
			}
		} else {
			// When the program is unplanned, both rows show: the single one with the airing hour
			// and the always one with "sempre" and its off icon.
			avvisoSingolo.setVisibility(View.VISIBLE);
			avvisami.setText("AVVISAMI");
			orarioAvviso.setText(programma.get("hour"));
			orarioAvvisoSempre.setText("sempre");
			immagineAvvisoSempre.setImageResource(R.drawable.notification_all_button);
		}
		// The images come from the linked program's "logo" and "immagineScheda" entries, with the
		// shared display options.
		ImageLoader.getInstance().displayImage(programma.getProgrammaAssociato().get("logo"), logo, Controllore.options);
		ImageLoader.getInstance().displayImage(programma.getProgrammaAssociato().get("immagineScheda"), immagineProgramma,
				Controllore.options);

		descrizione.setText(Html.fromHtml(programma.getProgrammaAssociato().get("descrizione")));
		// ScrollingMovementMethod lets a long description scroll inside its own view.
		descrizione.setMovementMethod(new ScrollingMovementMethod());
		EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("ACCESSO AREA", "IN TV " + programma.get("name"), null, null).build());
	}

	private void init() {
		back = (ImageView) mainView.findViewById(R.id.back);
		logo = (ImageView) mainView.findViewById(R.id.logo_program);
		descrizione = (AnyTextView) mainView.findViewById(R.id.program_description);
		immagineProgramma = (ImageView) mainView.findViewById(R.id.image_program);
		avvisaSempre = (LinearLayout) mainView.findViewById(R.id.avvisa_sempre);
		avvisoSingolo = (LinearLayout) mainView.findViewById(R.id.avviso_singolo);
		orarioAvviso = (TextView) mainView.findViewById(R.id.orario_avviso);
		avvisami = (TextView) mainView.findViewById(R.id.avviasami);
		orarioAvvisoSempre = (TextView) mainView.findViewById(R.id.orario_avvisa_sempre);
		immagineAvvisoSempre = (ImageView) mainView.findViewById(R.id.immagine_avvisa_sempre);
		immagine = (ImageView) mainView.findViewById(R.id.immagine_second_screen);

	}

	private void initListener() {
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		avvisaSempre.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Showing a DialogFragment that is already added throws, so a tap while the popup
				// is up leaves it as it is; the request below is still sent.
				if (cp != null && !cp.isAdded() && !cp.isVisible()) {
					cp.setCancelable(false);
					cp.show(getActivity().getSupportFragmentManager(), "CARICAMENTO_POPUP");
				}
				HashMap<String, String> mappa = new HashMap<String, String>();
				// An existing non-empty "tipo" is kept so that a removal targets the alert
				// actually set; with no entry or "" it defaults to "2". Example: an unplanned
				// program whose tipo was cleared to "" sends tipo "2", azione "1" and the linked
				// program's id.
				if (Controllore.getInstance().getProgramma().containsKey("tipo") && !Controllore.getInstance().getProgramma().get("tipo").equalsIgnoreCase("")) {
					mappa.put("tipo", Controllore.getInstance().getProgramma().get("tipo")); // Controllo se sono già presenti programmazioni
				} else {
					mappa.put("tipo", "2"); // Avvisami sempre
				}
				if (Boolean.parseBoolean(Controllore.getInstance().getProgramma().get("pianificato"))) { // Tolgo l'avviso
					EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("NOTIFICHE OFF", Controllore.getInstance().getProgramma().get("name"), null, null).build());
					mappa.put("azione", "2");
					// A single alert ("1") is removed by this airing's id and an always alert
					// ("2") by the linked program's id; any other tipo sends no id.
					if (Controllore.getInstance().getProgramma().get("tipo").equalsIgnoreCase("1")) { // Sto togliendo l'avviso di tipo singolo
						mappa.put("id", Controllore.getInstance().getProgramma().get("id"));
					} else if (Controllore.getInstance().getProgramma().get("tipo").equalsIgnoreCase("2")) { // Sto togliendo l'avviso di tipo sempre
						mappa.put("id", Controllore.getInstance().getProgramma().getProgrammaAssociato().get("id"));
					}
				} else { // Aggiungo l'avviso Sempre
					EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("NOTIFICHE ON", Controllore.getInstance().getProgramma().get("name"), null, null).build());
					mappa.put("azione", "1");
					mappa.put("id", Controllore.getInstance().getProgramma().getProgrammaAssociato().get("id"));
				}
				mappa.put("token", TextUtils.htmlEncode(Controllore.getInstance().ID_PUSH));
				// UserID falls back to the literal "token" when the preferences hold none.
				mappa.put("UserID", getActivity().getSharedPreferences("SUPER_PREFERENCES", SuperActivity.MODE_PRIVATE).getString("token", "token"));
				Chiamate.post(Controllore.getInstance().getConfig().get("pianificaVisione"), new RequestParams(mappa), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String risposta) {
						try {
							cp.dismiss();
							// parsaResponse yields a status (first) and a message (second); the
							// message is shown whatever the status.
							final Pair<String, String> parsaResponse = ((SuperActivity) getActivity()).parsaResponse(risposta);
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage(parsaResponse.second);
							builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The flag is read again when the user taps OK, and an OK
									// reply flips it: unplanned becomes planned with tipo "2", and
									// planned becomes unplanned with tipo cleared to "". A non-OK
									// status changes nothing, but riempiDati still redraws.
									if (parsaResponse.first.equalsIgnoreCase("OK") && !Boolean.parseBoolean(Controllore.getInstance().getProgramma().get("pianificato"))) {
										Controllore.getInstance().getProgramma().put("pianificato", "true");
										Controllore.getInstance().getProgramma().put("tipo", "2");
									} else if (parsaResponse.first.equalsIgnoreCase("OK") && Boolean.parseBoolean(Controllore.getInstance().getProgramma().get("pianificato"))) {
										Controllore.getInstance().getProgramma().put("pianificato", "false");
										Controllore.getInstance().getProgramma().put("tipo", "");
									}
									riempiDati();
								}
							});
							builder.create().show();
						} catch (Exception e) {
							e.printStackTrace();
							// Any exception while parsing or building the dialog, such as a call
							// on a null activity after the fragment is detached, falls back to the
							// network-error dialog.
							onFailure(e, risposta);
						}
					}

					@Override
					public void onFailure(Throwable errore, String messaggio) {
						// Dismissing comes first so the popup closes even when the activity is
						// gone and no dialog can be shown.
						cp.dismiss();
						// the user may have left the screen while the request was out
						if (getActivity() == null)
							return;
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage("Si sono verificati degli errori di rete.");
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
		avvisoSingolo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cp != null && !cp.isAdded() && !cp.isVisible()) {
					cp.setCancelable(false);
					cp.show(getActivity().getSupportFragmentManager(), "CARICAMENTO_POPUP");
				}
				System.out.println("AVVISO SINGOLO " + Controllore.getInstance().getConfig().get("pianificaVisione"));
				EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("NOTIFICHE ON", Controllore.getInstance().getProgramma().get("name"), null, null).build());
				// This row is GONE whenever the program is planned, so it only ever adds a single
				// alert: tipo "1", azione "1" and this airing's own id.
				HashMap<String, String> mappa = new HashMap<String, String>();
				mappa.put("tipo", "1"); // Avviso singolo
				mappa.put("azione", "1"); // Aggiungo l'avviso
				mappa.put("id", Controllore.getInstance().getProgramma().get("id"));
				mappa.put("token", Controllore.getInstance().ID_PUSH);
				mappa.put("UserID", getActivity().getSharedPreferences("SUPER_PREFERENCES", SuperActivity.MODE_PRIVATE).getString("token", "token"));
				Chiamate.post(Controllore.getInstance().getConfig().get("pianificaVisione"), new RequestParams(mappa), new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String risposta) {
						System.out.println("AVVISO SINGOLO SUCCESS" + Controllore.getInstance().getConfig().get("pianificaVisione"));
						try {
							cp.dismiss();
							final Pair<String, String> parsaResponse = ((SuperActivity) getActivity()).parsaResponse(risposta);
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage(parsaResponse.second);
							builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// An OK reply here only marks the program planned with tipo
									// "1", without checking its previous state.
									if (parsaResponse.first.equalsIgnoreCase("OK")) {
										Controllore.getInstance().getProgramma().put("pianificato", "true");
										Controllore.getInstance().getProgramma().put("tipo", "1");
									}
									riempiDati();
								}
							});
							builder.create().show();
						} catch (Exception e) {
							// Exceptions from parsing or the dialog end in the same network-error
							// dialog as a failed request.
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
						builder.setMessage("Si sono verificati degli errori di rete.");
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
