/*
 * Fourth registration screen, where the user reviews three consents: personal data, double
 * approval and conditions of use. The first two characters of the status flag string
 * flagsAccettazionePolicy set the personal-data and double-approval pairs, and only the
 * personal-data pair is left enabled. Changing the personal-data choice asks for confirmation,
 * then packs the three pairs into a binary number, posts it to the modificaTermini URL from the
 * config, and parses the XML reply into obj before showing its message. The title texts open their
 * policy pages in a WebView dialog, and continue clears the back stack and goes to the home
 * screen.
 */
package it.peldatra.deagostini.fragment.smartphone.registrazione;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import it.peldatra.deagostini.R;
import it.peldatra.deagostini.SuperActivity;
import it.peldatra.deagostini.fragment.FragmentHome;
import it.peldatra.deagostini.fragment.dialog.CaricamentoPopup;
import it.peldatra.deagostini.fragment.smartphone.FragmentHomeSmartphone;
import it.peldatra.deagostini.oggetti.OggettoStatus;
import it.peldatra.deagostini.tools.AnyTextView;
import it.peldatra.deagostini.tools.Chiamate;
import it.peldatra.deagostini.tools.Controllore;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DatiPersonaliSmartphoneQuattro extends Fragment {
	private View mainView = null;
	private ImageView continua = null;
	private ImageView chiudi = null;

	private RadioButton acconsentoDatiPersonali = null;
	private RadioButton nonAcconsentoDatiPersonali = null;

	private RadioButton acconsentoCondizioni = null;
	private RadioButton nonAcconsentoCondizioni = null;

	private RadioButton acconsentoDoppiaApprovazione = null;
	private RadioButton nonAcconsentoDoppiaApprovazione = null;

	/**
	 * This dialog is built from the builder of the first change and reused afterwards. Its
	 * listeners read the buttons when clicked, so they still send the current choice.
	 */
	private AlertDialog alert = null;

	private AnyTextView tutela;
	private AnyTextView doppia;
	private AnyTextView condizioni;
	private RadioGroup gruppo = null;

	private AnyTextView statusUtente = null;

	/**
	 * Holds the result of the last reply parsed by parsaRegistrazione, mapping attribute and
	 * child-element names to their text.
	 */
	private  RisultatoRegistrazione obj = null;
	/**
	 * The flag string from the status, kept so settaTutelaDati can restore the personal-data pair
	 * when the user declines to send a change.
	 */
	private String acconsentoTutela = "";

	/**
	 * Loading popup, dismissed by both network callbacks when it is visible.
	 */
	CaricamentoPopup cp = new CaricamentoPopup();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.dati_personali_quattro_smartphone, container, false);
		// Read before init, which calls settaTutelaDati and needs this value.
		acconsentoTutela = Controllore.getInstance().getStatus().get("flagsAccettazionePolicy");
		init();
		// Listeners are attached after init, so the checks set from the status do not trigger the
		// confirmation dialog.
		initListener();

		return mainView;
	}
	
	/**
	 * A first digit "0" (personal data, as in the digits sent below) marks personal data as
	 * refused; otherwise the accept button is checked.
	 */
	private void settaTutelaDati(){
		if(acconsentoTutela.startsWith("0")){
			nonAcconsentoDatiPersonali.setChecked(true);
			acconsentoDatiPersonali.setChecked(false);
		}else{
			nonAcconsentoDatiPersonali.setChecked(false);
			acconsentoDatiPersonali.setChecked(true);
		}
	}

	private void init() {

		chiudi = (ImageView) mainView.findViewById(R.id.image_close);
		continua = (ImageView) mainView.findViewById(R.id.continua);

		acconsentoCondizioni = (RadioButton) mainView.findViewById(R.id.acconsento_condizioni);
		nonAcconsentoCondizioni = (RadioButton) mainView.findViewById(R.id.non_acconsento_condizioni);

		acconsentoDatiPersonali = (RadioButton) mainView.findViewById(R.id.acconsento_dati);
		nonAcconsentoDatiPersonali = (RadioButton) mainView.findViewById(R.id.non_acconsento_dati);

		acconsentoDoppiaApprovazione = (RadioButton) mainView.findViewById(R.id.acconsento_doppia);
		nonAcconsentoDoppiaApprovazione = (RadioButton) mainView.findViewById(R.id.non_acconsento_doppia);

		tutela = (AnyTextView) mainView.findViewById(R.id.tutela_dati_personali);
		doppia = (AnyTextView) mainView.findViewById(R.id.doppia_approvazione);
		condizioni = (AnyTextView) mainView.findViewById(R.id.condizioni_uso);

		statusUtente = (AnyTextView) mainView.findViewById(R.id.status_utente);
		// The conditions and double-approval pairs are shown read-only; only the personal-data
		// pair can be changed by the user.
		acconsentoCondizioni.setEnabled(false);
		nonAcconsentoCondizioni.setEnabled(false);
		acconsentoDoppiaApprovazione.setEnabled(false);
		nonAcconsentoDoppiaApprovazione.setEnabled(false);
		
		gruppo = (RadioGroup) mainView.findViewById(R.id.gruppo_dati_perosnali);
		
		OggettoStatus status = Controllore.getInstance().getStatus();
		if(status != null ){
			statusUtente.setText(" " + Controllore.getInstance().statoUtente);

			// A second digit "0" marks the double approval as refused; otherwise it shows as accepted.
			if(status.get("flagsAccettazionePolicy").startsWith("0", 1)){
				nonAcconsentoDoppiaApprovazione.setChecked(true);
				acconsentoDoppiaApprovazione.setChecked(false);
			}else{
				nonAcconsentoDoppiaApprovazione.setChecked(false);
				acconsentoDoppiaApprovazione.setChecked(true);
			}
		}
		
		settaTutelaDati();
	}

	private void initListener() {
		gruppo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, final int checkedId) {
				// Any change in the personal-data group asks whether to send it. "Si" sends the
				// new flags, and "no" puts the buttons back from acconsentoTutela.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("Tutela dati personali è stata modificata. Vuoi inviare la modifica?");
				builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Builds one digit per consent in the order personal data, double
						// approval, conditions, with 1 for accepted. For example, accept, refuse,
						// accept gives "101", which is sent below as 5.
						String binario = "";
						if (acconsentoDatiPersonali.isChecked())
							binario = binario + "1";
						else
							binario = binario + "0";

						if (acconsentoDoppiaApprovazione.isChecked())
							binario = binario + "1";
						else
							binario = binario + "0";

						if (acconsentoCondizioni.isChecked())
							binario = binario + "1";
						else
							binario = binario + "0";
						HashMap<String, String> mappa = new HashMap<String, String>();
						// Integer.parseInt with radix 2 turns the three digits into a decimal
						// string: "110" becomes "6" and "000" becomes "0".
						mappa.put("accettazioneTermini", "" + Integer.parseInt(binario, 2));
						// The user id is the token saved in SUPER_PREFERENCES, or the literal
						// "token" when none is saved.
						mappa.put("UserID",getActivity().getSharedPreferences(
								"SUPER_PREFERENCES", Context.MODE_PRIVATE).getString("token",
								"token"));
						RequestParams params = new RequestParams(mappa);
						Chiamate.post(Controllore.getInstance().getConfig().get("modificaTermini"), params, new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode, String response) {
								if (cp != null && cp.isVisible())
									cp.dismiss();
								try {
									// A reply that cannot be read is shown as a network error.
									parsaRegistrazione(response);
								} catch (Exception e) {
									e.printStackTrace();
									onFailure(e, response);
									return;
								}
								// The reply counts as accepted only when its success entry equals
								// OK, ignoring case. Otherwise its message is shown with a Riprova
								// button that only closes the dialog.
								if ("OK".equalsIgnoreCase(obj.get("success"))) {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setMessage(obj.get("message"));
									builder.setPositiveButton("OK",
											new DialogInterface.OnClickListener() {
										// Calls chiamataStatus on the host activity, which must be
										// a SuperActivity for the cast to succeed.
										public void onClick(DialogInterface dialog, int which) {
											((SuperActivity) getActivity()).chiamataStatus();
										}
									});
									builder.create().show();

								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setMessage(obj.get("message"));
									builder.setPositiveButton("Riprova",
											new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
									});
									builder.create().show();
								}
							}

							@Override
							public void onFailure(Throwable error, String content) {
								if (cp != null && cp.isVisible())
									cp.dismiss();
								// Shown both for transport errors and for replies that
								// parsaRegistrazione cannot read. Riprova only closes the dialog
								// and nothing is resent.
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setMessage("Si sono verificati degli errori di rete!");
								builder.setPositiveButton("Riprova",
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								});
								builder.create().show();
							}
						});
					}
				});
				builder.setNegativeButton("no", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Declining restores the personal-data pair from the stored flags, undoing
						// the change on screen.
						settaTutelaDati();
					}
				});
				// The isShowing check keeps a further change from opening the dialog a second
				// time.
				if (alert == null)
					alert = builder.create();
				if (!alert.isShowing())
					alert.show();
			}
		}); 
		chiudi.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		});

		tutela.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				WebView wv = new WebView(getActivity());
				// The page URL comes from the config under TUTELA; the two handlers below do the
				// same with DOPPIO and CONDIZIONI.
				wv.loadUrl(Controllore.getInstance().getConfig().get("TUTELA"));
				// Links clicked inside the page load in the same WebView, keeping them inside the
				// dialog. Returning true marks the URL as handled.
				wv.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						view.loadUrl(url);
						return true;
					}
				});
				alert.setView(wv);
				alert.setNegativeButton("OK",
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				alert.show();
			}
		});

		doppia.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(
						getActivity());
				WebView wv = new WebView(getActivity());
				wv.loadUrl(Controllore.getInstance().getConfig().get("DOPPIO"));
				wv.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						view.loadUrl(url);
						return true;
					}
				});
				alert.setView(wv);
				alert.setNegativeButton("OK",
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				alert.show();
			}
		});

		condizioni.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				WebView wv = new WebView(getActivity());
				wv.loadUrl(Controllore.getInstance().getConfig().get("CONDIZIONI"));
				wv.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						view.loadUrl(url);
						return true;
					}
				});
				alert.setView(wv);
				alert.setNegativeButton("OK",
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				alert.show();
			}
		});

		continua.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empties the back stack first so that back from the home screen cannot reopen the
				// registration steps.
				if(getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0)
					getActivity().getSupportFragmentManager().popBackStack(null,
							FragmentManager.POP_BACK_STACK_INCLUSIVE);
				// The isTablet resource chooses between FragmentHome and FragmentHomeSmartphone.
				// Neither transaction is added to the back stack.
				if(getActivity().getResources().getBoolean(R.bool.isTablet))
					getActivity()
					.getSupportFragmentManager()
					.beginTransaction()
					.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
					.replace(R.id.contenitore_fragment_principale,
							new FragmentHome()).commit();
				else
					getActivity()
					.getSupportFragmentManager()
					.beginTransaction()
					.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
					.replace(R.id.contenitore_fragment_principale,
							new FragmentHomeSmartphone()).commit();

			}
		});
		
		
		// In the conditions and personal-data pairs, checking a button unchecks its partner, so at
		// most one button of a pair stays checked. The double-approval pair has no such listener,
		// since init sets both of its buttons.
		acconsentoCondizioni.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					nonAcconsentoCondizioni.setChecked(false);
				}
			}
		});

		nonAcconsentoCondizioni.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					acconsentoCondizioni.setChecked(false);
				}
			}
		});

		acconsentoDatiPersonali.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					nonAcconsentoDatiPersonali.setChecked(false);
				}
			}
		});
		nonAcconsentoDatiPersonali.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					acconsentoDatiPersonali.setChecked(false);
				}
			}
		});

	}
	
	/**
	 * Parses the XML reply and fills a new obj from the first response element. Each attribute is
	 * stored first, then each non-text child as its name mapped to its text, so a child overrides
	 * an attribute of the same name. For example, <response
	 * success="OK"><message>Fatto</message></response> gives success=OK and message=Fatto.
	 */
	private void parsaRegistrazione(String risposta) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(new InputSource(new StringReader(risposta)));
		NodeList risposte = doc.getElementsByTagName("response");
		// With no response element, item(0) is null and this throws, which the caller reports as a
		// network error. Malformed XML throws from parse in the same way.
		NamedNodeMap attributi = risposte.item(0).getAttributes();
		obj = new RisultatoRegistrazione();
		for (int i = 0; i <  attributi.getLength(); i++) 
			obj.put(attributi.item(i).getNodeName(), attributi.item(i).getNodeValue());
		NodeList figli = risposte.item(0).getChildNodes();
		// Text nodes, such as whitespace between elements, are skipped; only element and other
		// non-text children are stored.
		for (int i = 0; i <  figli.getLength(); i++) 
			if(figli.item(i).getNodeType() != Node.TEXT_NODE)
				obj.put(figli.item(i).getNodeName(), figli.item(i).getTextContent());

	}
	
	/**
	 * A plain string map that gives the parsed reply its own type; it adds no behaviour.
	 */
	private class RisultatoRegistrazione extends HashMap<String, String> {
		private static final long serialVersionUID = 5497880540767512642L;
	}

}
