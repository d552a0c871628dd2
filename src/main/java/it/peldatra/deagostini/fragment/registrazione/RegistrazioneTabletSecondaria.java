/*
 * Registration step that reads name, surname and e-mail fields and validates them when the
 * continue image is tapped. It then creates the shared registration map in Controllore if needed,
 * stores the three values plus the saved "id" preference, and moves on. The registrazioneInApp
 * flag, set by the caller, decides whether the next screen is ScegliLoginTablet or
 * RegistrazioneTabletDue. No analytics event is sent from this screen.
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

import it.peldatra.deagostini.R;
import it.peldatra.deagostini.oggetti.OggettoRegistrazione;
import it.peldatra.deagostini.tools.AnyEditTextView;
import it.peldatra.deagostini.tools.Controllore;

public class RegistrazioneTabletSecondaria extends Fragment {

	private View mainView = null;
	private ImageView continua = null;

	private AnyEditTextView nome = null;
	private AnyEditTextView cognome = null;
	private AnyEditTextView mail = null;

	/**
	 * Read only inside the click handler, so it must be set before the user taps continue. It
	 * defaults to the RegistrazioneTabletDue route.
	 */
	private boolean registrazioneInApp = false;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.registrazione_zero_smartphone, container, false);
		init();
		initListener();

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

				if (nome.getText().toString().length() == 0 || cognome.getText().toString().length() == 0 || mail.getText().toString().length() == 0)
					Toast.makeText(getActivity(), "Compila tutti i campi", Toast.LENGTH_LONG).show();
				else {
					// The e-mail is validated only after all three fields are non-empty. The error
					// is shown on the mail field itself, not as a toast.
					if (!isEmailValid(mail.getText().toString()))
						mail.setError("Inserisci una mail corretta");
					else {

						// An existing map is reused, so values from an earlier attempt stay and
						// are overwritten key by key.
						if (Controllore.getInstance().getRegistrazione() == null)
							Controllore.getInstance().setRegistrazione(new OggettoRegistrazione());
						// When no "id" is stored in SUPER_PREFERENCES, "oldid" is sent as "0".
						Controllore.getInstance().getRegistrazione().put("oldid", getActivity().getSharedPreferences("SUPER_PREFERENCES", Context.MODE_PRIVATE).getString("id", "0"));
						Controllore.getInstance().getRegistrazione().put("emailGenitore", mail.getText().toString());
						Controllore.getInstance().getRegistrazione().put("nomeGenitore", nome.getText().toString());
						Controllore.getInstance().getRegistrazione().put("cognomeGenitore", cognome.getText().toString());

						// In-app registration goes to ScegliLoginTablet with the same flag
						// forwarded. Either branch adds to the back stack so Back returns here.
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
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public void setRegistrazioneInApp(boolean registrazioneInApp) {
		this.registrazioneInApp = registrazioneInApp;
	}

}
