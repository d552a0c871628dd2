/*
 * The second registration step collects the password, its confirmation, the postal code and the
 * gender. Continue checks that the three text fields are filled, that the passwords match and that
 * the password has at least 6 characters. Only then are the values written into the Controllore
 * registration map and RegistrazioneSmartphoneTre shown. Close clears the whole back stack.
 */
package it.peldatra.deagostini.fragment.smartphone.registrazione;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import it.peldatra.deagostini.R;
import it.peldatra.deagostini.tools.AnyEditTextView;
import it.peldatra.deagostini.tools.Controllore;

public class RegistrazioneSmartphoneDue extends Fragment{
	private View mainView=null;
	private ImageView continua=null,chiudi=null;
	private AnyEditTextView password=null,confermaPassword=null,cap=null;
	private RadioButton maschio=null,femmina=null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView=inflater.inflate(R.layout.registazione_due_smartphone, container, false);
		init();
		initListener();
		// onCreateView runs again when back pops to this replaced fragment, so the step-2 event is
		// also sent on each return.
		EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("ACCESSO AREA", "REGISTRAZIONE STEP 2", null, null).build());
		return mainView;
	}
	
	private void init(){
		continua=(ImageView)mainView.findViewById(R.id.continua);
		password=(AnyEditTextView)mainView.findViewById(R.id.password);
		confermaPassword=(AnyEditTextView)mainView.findViewById(R.id.conferma_password);
		cap=(AnyEditTextView)mainView.findViewById(R.id.cap);
		maschio=(RadioButton)mainView.findViewById(R.id.maschio);
		femmina=(RadioButton)mainView.findViewById(R.id.femmina);
		chiudi=(ImageView)mainView.findViewById(R.id.image_close);
	}
	
	private void initListener(){
		chiudi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		    	
			}
		});
		continua.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the length is tested, so a field holding just spaces counts as filled.
				if(password.getText().toString().length()!=0 && confermaPassword.getText().toString().length()!=0  && cap.getText().toString().length()!=0){
					
					// Checks run in order, mismatch first: "abc"/"abd" marks the confirmation
					// field, "abc"/"abc" fails the length check on the password, and
					// "abcdef"/"abcdef" passes.
					if(!password.getText().toString().equals(confermaPassword.getText().toString()))
						confermaPassword.setError("La password inserita nei due campi non coincide.");
					
					else if(password.getText().length()<6)
						password.setError("La password inserita deve essere di almeno 6 caratteri.");
					
					else{
						Controllore.getInstance().getRegistrazione().put("password", password.getText().toString());
						Controllore.getInstance().getRegistrazione().put("cap", cap.getText().toString());
						
						// F is written last, so it would win if both were checked; if neither is
						// checked, any earlier sesso value in the map stays.
						if(maschio.isChecked())
							Controllore.getInstance().getRegistrazione().put("sesso", "M");
						
						if(femmina.isChecked())
							Controllore.getInstance().getRegistrazione().put("sesso", "F");
						// The values are stored before the transaction, so the next step can
						// already read them from the map.
						getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out,R.anim.slide_right_in,R.anim.slide_right_out).addToBackStack(null).replace(R.id.contenitore_fragment_principale, new RegistrazioneSmartphoneTre()).commit();
					}
					}else
						Toast.makeText(getActivity(), "Compila tutti i campi", Toast.LENGTH_LONG).show();
			}
		});
	}

}
