/*
 * Third and last data step of registration: two pairs of radio buttons record consent to
 * conditions and to personal data. On continue, the choices are turned into an
 * "accettazioneTermini" code and the whole shared registration map is posted to the URL configured
 * as "registrazioneUtente". The XML reply is parsed by parsaRegistrazione into the obj map. An
 * "OK" success value opens RegistrazioneTabletFinale; any other value shows the server's message
 * in a dialog, and network or parse errors show a fixed network-error dialog.
 */
package it.peldatra.deagostini.fragment.registrazione;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import it.peldatra.deagostini.R;
import it.peldatra.deagostini.tools.Chiamate;
import it.peldatra.deagostini.tools.Controllore;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RegistrazioneTabletTre extends Fragment {

	private View mainView = null;
	private ImageView continua = null;

	private RadioButton acconsentoDatiPersonali = null;
	private RadioButton nonAcconsentoDatiPersonali = null;

	private RadioButton acconsentoCondizioni = null;
	private RadioButton nonAcconsentoCondizioni = null;

	/**
	 * Filled by parsaRegistrazione and read right after it in onSuccess.
	 */
	private RisultatoRegistrazione obj = null;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.registazione_tre_smartphone, container, false);
		init();
		initListener();

		EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("ACCESSO AREA", "REGISTRAZIONE STEP 3", null, null).build());

		return mainView;
	}

	private void init() {

		continua = (ImageView) mainView.findViewById(R.id.continua);

		acconsentoCondizioni = (RadioButton) mainView.findViewById(R.id.acconsento_condizioni);
		nonAcconsentoCondizioni = (RadioButton) mainView.findViewById(R.id.non_acconsento_condizioni);

		acconsentoDatiPersonali = (RadioButton) mainView.findViewById(R.id.acconsento_dati);
		nonAcconsentoDatiPersonali = (RadioButton) mainView.findViewById(R.id.non_acconsento_dati);

	}

	private void initListener() {
		continua.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// && binds tighter than ||, so the toast shows when either pair has neither button
				// checked.
				if (!acconsentoCondizioni.isChecked() && !nonAcconsentoCondizioni.isChecked() || !acconsentoDatiPersonali.isChecked() && !nonAcconsentoDatiPersonali.isChecked())
					Toast.makeText(getActivity(), "Compila tutti i campi", Toast.LENGTH_LONG).show();
				else {

					// 0 = nessun consenso, 1 = solo condizioni, 2 = solo dati personali, 3 = entrambi
					String termini = "0";

					// Only the accept buttons decide the code. For example, accepting conditions
					// and declining data gives "1".
					if (acconsentoCondizioni.isChecked() && acconsentoDatiPersonali.isChecked())
						termini = "3";
					else if (!acconsentoCondizioni.isChecked() && acconsentoDatiPersonali.isChecked())
						termini = "2";
					else if (acconsentoCondizioni.isChecked() && !acconsentoDatiPersonali.isChecked())
						termini = "1";

					Controllore.getInstance().getRegistrazione().put("accettazioneTermini", termini);

					// Every entry stored by the earlier steps, including the consent code just
					// put, is sent as a request parameter.
					RequestParams params = new RequestParams(Controllore.getInstance().getRegistrazione());

					Chiamate.post(Controllore.getInstance().getConfig().get("registrazioneUtente"), params, new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, String content) {
							// The fragment may be detached by the time the reply arrives. In that
							// case there is no activity for dialogs or transactions, so the reply
							// is dropped.
							if (getActivity() == null)
								return;
							try {
								// A reply that can't be read is shown as a network error.
								parsaRegistrazione(content);
							} catch (Exception e) {
								e.printStackTrace();
								// A reply that fails to parse is routed to onFailure and shows the
								// generic network-error dialog.
								onFailure(e, content);
								return;
							}

							// The comparison ignores case, so "ok" also counts as success. The
							// value may come from an attribute or a child element of response.
							if (obj.get("success").equalsIgnoreCase("OK")) {
								getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.contenitore_fragment_principale, new RegistrazioneTabletFinale()).commit();
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setMessage(obj.get("message"));
								// The button has an empty listener, so it only closes the dialog.
								// Retrying means tapping continue again.
								builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								});
								AlertDialog dialog = builder.create();
								dialog.show();
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							if (getActivity() == null)
								return;
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage("Si sono verificati degli errori di rete!");
							builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							AlertDialog dialog = builder.create();
							dialog.show();
						}
					});
				}
			}
		});

		// Each pair is kept exclusive by these listeners: checking one clears its opposite.
		// Unchecking does nothing, so setChecked(false) does not bounce back.
		acconsentoCondizioni.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					nonAcconsentoCondizioni.setChecked(false);
			}
		});

		nonAcconsentoCondizioni.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					acconsentoCondizioni.setChecked(false);
			}
		});

		acconsentoDatiPersonali.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					nonAcconsentoDatiPersonali.setChecked(false);
			}
		});

		nonAcconsentoDatiPersonali.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					acconsentoDatiPersonali.setChecked(false);
			}
		});

	}

	/**
	 * Reads the first "response" element found anywhere in the document. Its attributes go into
	 * obj first, then each non-text child as name to text content. A child with the same name as
	 * an attribute overwrites it. For example, <response
	 * success="KO"><message>x</message></response> gives {success=KO, message=x}. With no response
	 * element, item(0) is null and a NullPointerException reaches the caller.
	 */
	protected void parsaRegistrazione(String content) throws Exception {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Rejects DOCTYPE declarations where the parser supports it, so no external entities are resolved
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(content));
		Document doc = db.parse(is);
		NodeList nodes = doc.getElementsByTagName("response");

		NamedNodeMap attributes = nodes.item(0).getAttributes();
		obj = new RisultatoRegistrazione();
		for (int i = 0; i < attributes.getLength(); i++) {
			obj.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}

		nodes = nodes.item(0).getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			// Skipping text nodes drops the whitespace between child elements, so only
			// element-like children become entries.
			if (nodes.item(i).getNodeType() != Node.TEXT_NODE) {
				obj.put(nodes.item(i).getNodeName(), nodes.item(i).getTextContent());
			}
		}
	}

	/**
	 * Plain string map of the reply's attributes and child elements. A new instance replaces obj
	 * on each parse.
	 */
	private class RisultatoRegistrazione extends HashMap<String, String> {
		private static final long serialVersionUID = 5497880540767512642L;

	}

}
