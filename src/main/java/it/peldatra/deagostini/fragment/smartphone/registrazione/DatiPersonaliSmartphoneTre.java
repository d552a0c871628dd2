/*
 * Third registration screen: it shows the cap and sex from the Controllore status alongside the
 * user state, then moves on. Continue pushes DatiPersonaliSmartphoneQuattro onto the back stack
 * with slide animations, so back returns here; close pops the whole back stack.
 */
package it.peldatra.deagostini.fragment.smartphone.registrazione;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import it.peldatra.deagostini.R;
import it.peldatra.deagostini.oggetti.OggettoStatus;
import it.peldatra.deagostini.tools.AnyEditTextView;
import it.peldatra.deagostini.tools.AnyTextView;
import it.peldatra.deagostini.tools.Controllore;

public class DatiPersonaliSmartphoneTre extends Fragment {

	private View mainView = null;
	private ImageView continua = null;
	private ImageView chiudi = null;
	private AnyEditTextView cap = null;
	private RadioButton maschio = null;
	private RadioButton femmina = null;
	private AnyTextView statusUtente = null;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.dati_personali_tre_smartphone, container, false);
		init();

		initListener();

		return mainView;
	}

	private void init() {
		continua = (ImageView) mainView.findViewById(R.id.continua);
		chiudi = (ImageView) mainView.findViewById(R.id.image_close);
		cap = (AnyEditTextView) mainView.findViewById(R.id.cap);
		statusUtente = (AnyTextView) mainView.findViewById(R.id.status_utente);
		maschio = (RadioButton) mainView.findViewById(R.id.maschio);
		femmina = (RadioButton) mainView.findViewById(R.id.femmina);
		
		// Without a status, the fields keep their layout defaults.
		OggettoStatus status = Controllore.getInstance().getStatus();
		if(status != null){
			statusUtente.setText(" " + Controllore.getInstance().statoUtente);
			cap.setText(status.get("cap"));
			
			// Only "M", in either case, selects maschio; any other value, including an empty one,
			// selects femmina. Both buttons are set explicitly, so one is checked and the other
			// cleared.
			if(status.get("sesso").equalsIgnoreCase("M")){
				maschio.setChecked(true);
				femmina.setChecked(false);
			}else{
				maschio.setChecked(false);
				femmina.setChecked(true);
			}
		}
		
	}

	private void initListener() {
		chiudi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Null with POP_BACK_STACK_INCLUSIVE pops every entry, leaving the flow instead of
				// stepping back one screen.
				getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		});
		
		continua.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Replaces the main container. addToBackStack lets back undo this step using the
				// pop animations, which are the last two of the four.
				getActivity()
				.getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out)
				.addToBackStack(null)
				.replace(R.id.contenitore_fragment_principale, new DatiPersonaliSmartphoneQuattro()).commit();
				
			}
		});
	}
	

}
