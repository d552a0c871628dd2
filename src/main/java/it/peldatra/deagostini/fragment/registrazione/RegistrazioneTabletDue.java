/*
 * Second registration step: the continue image checks that the password, confirmation and cap
 * fields are filled and valid, stores them and the chosen radio value in the shared registration
 * map held by Controllore, and opens RegistrazioneTabletTre. onCreateView inflates the layout,
 * runs init to bind the views, and then runs initListener, which reads those bound fields, so init
 * must come first. An analytics event is sent each time the view is created.
 */
package it.peldatra.deagostini.fragment.registrazione;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import it.peldatra.deagostini.R;
import it.peldatra.deagostini.tools.AnyEditTextView;
import it.peldatra.deagostini.tools.Controllore;

public class RegistrazioneTabletDue extends Fragment {

	private View mainView = null;
	private ImageView continua = null;

	private AnyEditTextView password = null;
	private AnyEditTextView confermaPassword = null;
	private AnyEditTextView cap = null;

	private RadioButton maschio = null;
	private RadioButton femmina = null;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.registazione_due_smartphone, container, false);
		init();
		initListener();

		EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("ACCESSO AREA", "REGISTRAZIONE STEP 2", null, null).build());

		return mainView;
	}

	private void init() {

		continua = (ImageView) mainView.findViewById(R.id.continua);

		password = (AnyEditTextView) mainView.findViewById(R.id.password);
		confermaPassword = (AnyEditTextView) mainView.findViewById(R.id.conferma_password);
		cap = (AnyEditTextView) mainView.findViewById(R.id.cap);

		maschio = (RadioButton) mainView.findViewById(R.id.maschio);
		femmina = (RadioButton) mainView.findViewById(R.id.femmina);

	}

	private void initListener() {
		continua.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The empty-field check runs first and shows one toast for any empty field. The
				// other checks run only when all three fields have text.
				if (password.getText().toString().length() == 0 || confermaPassword.getText().toString().length() == 0 || cap.getText().toString().length() == 0)
					Toast.makeText(getActivity(), "Compila tutti i campi", Toast.LENGTH_LONG).show();
				else {
					// A mismatch is reported on the confirmation field before length is checked.
					// For example, "abc" and "abc" match, but 3 < 6, so the error appears on the
					// password field.
					if (!password.getText().toString().equals(confermaPassword.getText().toString()))
						confermaPassword.setError("La password inserita nei due campi non coincide.");
					else if (password.getText().length() < 6)
						password.setError("La password deve essere lunga almeno 6 caratteri.");
					else {

						// This relies on an earlier step, such as RegistrazioneTabletUno, having
						// created the registration map. Nothing here creates it.
						Controllore.getInstance().getRegistrazione().put("password", password.getText().toString());
						Controllore.getInstance().getRegistrazione().put("cap", cap.getText().toString());

						// If neither radio is checked, no "sesso" key is written. If both are
						// checked, "F" overwrites "M".
						if (maschio.isChecked())
							Controllore.getInstance().getRegistrazione().put("sesso", "M");
						if (femmina.isChecked())
							Controllore.getInstance().getRegistrazione().put("sesso", "F");

						// Adding to the back stack lets Back return to this step with its fields
						// still bound.
						getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.contenitore_fragment_principale, new RegistrazioneTabletTre()).commit();

					}
				}

			}
		});
	}

}
