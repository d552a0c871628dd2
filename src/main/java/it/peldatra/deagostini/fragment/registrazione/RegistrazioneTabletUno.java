/*
 * First registration step: checks that the name, surname and e-mail fields are filled and that the
 * e-mail is well formed. It then creates the shared registration map in Controllore if none exists
 * and stores these values together with "oldid" from the saved preferences. The registrazioneInApp
 * flag, set by the caller before continue is tapped, sends the user to ScegliLoginTablet with the
 * flag forwarded, or else to RegistrazioneTabletDue. An analytics event marks each view creation.
 */
package it.peldatra.deagostini.fragment.registrazione;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import it.peldatra.deagostini.R;
import it.peldatra.deagostini.oggetti.OggettoRegistrazione;
import it.peldatra.deagostini.tools.AnyEditTextView;
import it.peldatra.deagostini.tools.Controllore;

public class RegistrazioneTabletUno extends Fragment {

	private View mainView = null;
	private ImageView continua = null;

	private AnyEditTextView nome = null;
	private AnyEditTextView cognome = null;
	private AnyEditTextView mail = null;

	/**
	 * Defaults to false, which leads to RegistrazioneTabletDue.
	 */
	private boolean registrazioneInApp = false;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.registrazione_zero_smartphone, container, false);
		init();
		initListener();

		EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("ACCESSO AREA", "REGISTRAZIONE STEP 1", null, null).build());

		return mainView;
	}

	private void init() {
		continua = (ImageView) mainView.findViewById(R.id.continua);
		nome = (AnyEditTextView) mainView.findViewById(R.id.nome_genitore);
		cognome = (AnyEditTextView) mainView.findViewById(R.id.cognome_genitore);
		mail = (AnyEditTextView) mainView.findViewById(R.id.mail_genitore);
	}

	private void initListener() {
		continua.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only emptiness is checked here. A field holding just spaces passes this test.
				if (nome.getText().toString().length() == 0 || cognome.getText().toString().length() == 0 || mail.getText().toString().length() == 0)
					Toast.makeText(getActivity(), "Compila tutti i campi", Toast.LENGTH_LONG).show();
				else {
					if (!isEmailValid(mail.getText().toString()))
						mail.setError("Inserisci una mail corretta");
					else {

						// Later steps write into this same map without checking for null, so this
						// is where it comes into being. A map left over from an earlier attempt is
						// kept, and its keys are overwritten.
						if (Controllore.getInstance().getRegistrazione() == null)
							Controllore.getInstance().setRegistrazione(new OggettoRegistrazione());
						// "0" is stored when SUPER_PREFERENCES has no "id" entry.
						Controllore.getInstance().getRegistrazione().put("oldid", getActivity().getSharedPreferences("SUPER_PREFERENCES", Context.MODE_PRIVATE).getString("id", "0"));
						Controllore.getInstance().getRegistrazione().put("emailGenitore", mail.getText().toString());
						Controllore.getInstance().getRegistrazione().put("nomeGenitore", nome.getText().toString());
						Controllore.getInstance().getRegistrazione().put("cognomeGenitore", cognome.getText().toString());

						// Both routes push onto the back stack, so Back returns to this form.
						if (registrazioneInApp) {
							ScegliLoginTablet f = new ScegliLoginTablet();
							f.setRegistrazioneInApp(true);
							getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.contenitore_fragment_principale, f).commit();
						} else
							getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.contenitore_fragment_principale, new RegistrazioneTabletDue()).commit();
					}
				}

			}
		});
	}

	private boolean isEmailValid(CharSequence email) {
		// matches() requires the whole input to fit the pattern, so leading or trailing spaces
		// make it fail.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Takes effect only if called before the continue tap, since only the click handler reads the
	 * flag.
	 */
	public void setRegistrazioneInApp(boolean registrazioneInApp) {
		this.registrazioneInApp = registrazioneInApp;
	}

}
