/*
 * Two-button chooser that fills the main and secondary containers together. Entering shows the
 * password login in the main container and LoginSecondario beside it. Registering shows
 * RegistrazioneTabletUno and RegistrazioneTabletSecondaria in the same two places.
 */
package it.peldatra.deagostini.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.peldatra.deagostini.R;
import it.peldatra.deagostini.fragment.registrazione.LoginSecondario;
import it.peldatra.deagostini.fragment.registrazione.RegistrazioneTabletSecondaria;
import it.peldatra.deagostini.fragment.registrazione.RegistrazioneTabletUno;

public class FragmentScegliLoginSecondario extends Fragment {
	
	private View mainView = null;
	private ImageView entra = null;
	private ImageView registrazione = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.scegli_login_secondario, container,false);
		init();
		initListener();
		return mainView;
	}

	private void init() {
		entra = (ImageView) mainView.findViewById(R.id.entra);
		registrazione = (ImageView) mainView.findViewById(R.id.registrazione);
	}

	private void initListener() {
		entra.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Two separate transactions are each added to the back stack, so one back press
				// undoes only the secondary pane. The login fragment's back arrow pops inclusively
				// and restores both panes.
				getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.contenitore_fragment_principale, new FragmentLoginConPassword()).commit();
				getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.contenitore_fragment_secondario, new LoginSecondario()).commit();
				
			}
		});
		
		registrazione.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same two-pane pattern as the login button; both container ids must exist in the
				// host activity's layout for the replacements to succeed.
				getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.contenitore_fragment_principale, new RegistrazioneTabletUno()).commit();
				getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.contenitore_fragment_secondario, new RegistrazioneTabletSecondaria()).commit();
			}
		});
	
	}
}
