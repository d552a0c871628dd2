/*
 * First registration step: it asks for a parent's first name, last name and email, validates them,
 * and stores them in Controllore's shared registration map together with the previous user id
 * under "oldid". It then replaces itself with RegistrazioneSmartphoneUno on the back stack. The
 * close button abandons the whole flow by popping every back-stack entry.
 */
package it.peldatra.deagostini.fragment.smartphone.registrazione;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import it.peldatra.deagostini.R;
import it.peldatra.deagostini.oggetti.OggettoRegistrazione;
import it.peldatra.deagostini.tools.AnyEditTextView;
import it.peldatra.deagostini.tools.Controllore;

public class RegistrazioneSmartphoneZero extends Fragment {

	// dichiaro i widget
	private View mainView = null;
	private ImageView continua = null;
	private AnyEditTextView nome = null;
	private AnyEditTextView cognome = null;
	private AnyEditTextView mail = null;
	private ImageView chiudi = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.registrazione_zero_smartphone, container, false);

		init();
		initListener();

		// lancio l'analytics
		EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("ACCESSO AREA","REGISTRAZIONE STEP 1",null,null).build());

		return mainView;
	}

	private void init() {
		continua = (ImageView) mainView.findViewById(R.id.continua);
		nome = (AnyEditTextView) mainView.findViewById(R.id.nome_genitore);
		cognome = (AnyEditTextView) mainView.findViewById(R.id.cognome_genitore);
		mail = (AnyEditTextView) mainView.findViewById(R.id.mail_genitore);
		
		chiudi = (ImageView) mainView.findViewById(R.id.image_close);
	}

	private void initListener() {
		
		
		chiudi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		});
		
	
		
		continua.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// All three fields must be non-empty; text made only of spaces counts as filled.
				if(nome.getText().toString().length()==0 || cognome.getText().toString().length()==0 || mail.getText().toString().length()==0)
				{
					// A Toast is used because no single field can carry the error.
					Toast.makeText(getActivity(), "Compila tutti i campi", Toast.LENGTH_LONG).show();
					return;
				}
				
				// The format is checked with Android's Patterns.EMAIL_ADDRESS expression, and the
				// error is set on the field itself.
				if(!isEmailValid(mail.getText().toString()))
				{
					mail.setError("La mail inserita non è in un formato corretto.");
					return;
				}

				// The registration object is created lazily here, so every later step finds it
				// non-null.
				if (Controllore.getInstance().getRegistrazione() == null)
					Controllore.getInstance().setRegistrazione(new OggettoRegistrazione());
				
				// The default "0" covers a missing preference, and the next check maps a stored
				// empty string to "0" too, so "oldid" is never empty.
				String id = getActivity().getSharedPreferences("SUPER_PREFERENCES", Context.MODE_PRIVATE).getString("id", "0");
				if(id.equalsIgnoreCase(""))
					id="0";

				 Controllore.getInstance().getRegistrazione().put("oldid",id );
				 
				 Controllore.getInstance().getRegistrazione().put("emailGenitore", mail.getText().toString());
				 Controllore.getInstance().getRegistrazione().put("nomeGenitore", nome.getText().toString());
				 Controllore.getInstance().getRegistrazione().put("cognomeGenitore", cognome.getText().toString());
				 
				 
				 // The transaction is added to the back stack, so Back from the nickname step
				 // returns here.
				 getActivity().getSupportFragmentManager().beginTransaction()
				 .setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out)
				 .addToBackStack(null)
				 .replace(R.id.contenitore_fragment_principale, new RegistrazioneSmartphoneUno())
				 .commit();
			}
		});
	}
	
	/**
	 * The whole string must match, not just a part of it.
	 */
	private boolean isEmailValid(CharSequence email) 
	{
	       return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	} 

}
