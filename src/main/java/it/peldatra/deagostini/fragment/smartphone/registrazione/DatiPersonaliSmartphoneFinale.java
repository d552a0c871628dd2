/*
 * Closing screen of the registration flow: it shows the user state from the Controllore status and
 * offers two exits. Close pops the entire back stack. The finish button also clears the back
 * stack, then replaces the main container with the smartphone home screen using a fade, without
 * adding that transaction to the back stack.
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

import it.peldatra.deagostini.R;
import it.peldatra.deagostini.fragment.smartphone.FragmentHomeSmartphone;
import it.peldatra.deagostini.tools.AnyTextView;
import it.peldatra.deagostini.tools.Controllore;

public class DatiPersonaliSmartphoneFinale extends Fragment {
	private View mainView = null;
	private AnyTextView statusUtente = null;

	private ImageView fine = null;
	private ImageView chiudi = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.dati_personali_finale_smartphone, container, false);
		init();

		initListener();

		return mainView;
	}

	private void init() {
		fine = (ImageView) mainView.findViewById(R.id.entra);
		statusUtente = (AnyTextView) mainView.findViewById(R.id.status_utente);
		chiudi = (ImageView) mainView.findViewById(R.id.image_close);
		// The leading space matches the other registration screens.
		statusUtente.setText(" " + Controllore.getInstance().statoUtente);
	}

	private void initListener() {
		chiudi.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		});
		
		fine.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stack is emptied first so that back from the home screen cannot return into
				// the registration steps. The count check skips the pop when nothing was pushed.
				if(getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0)
	
					getActivity().getSupportFragmentManager().popBackStack(null,
							FragmentManager.POP_BACK_STACK_INCLUSIVE);
				getActivity()
				.getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
				.replace(R.id.contenitore_fragment_principale,
						new FragmentHomeSmartphone()).commit();
			}
		});
	}
}
