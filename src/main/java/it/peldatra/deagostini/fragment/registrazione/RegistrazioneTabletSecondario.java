/*
 * Screen showing a gia_registrato layout that, when tapped, opens LoginConPasswordSmartphone in
 * the main container and LoginSecondario in the secondary container. When registrazioneInApp is
 * set before the view is created, that layout is hidden.
 */
package it.peldatra.deagostini.fragment.registrazione;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import it.peldatra.deagostini.R;
import it.peldatra.deagostini.fragment.smartphone.registrazione.LoginConPasswordSmartphone;

public class RegistrazioneTabletSecondario extends Fragment {

	private View mainView = null;
	private boolean registrazioneInApp = false;

	private LinearLayout giaRegistrato = null;

	int pos = 0;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.registrazione_secondario_secondario, container, false);
		init();
		initListener();
		return mainView;
	}

	private void init() {
		giaRegistrato = (LinearLayout) mainView.findViewById(R.id.gia_registrato_layout);
		// init reads the flag only once, in onCreateView. setRegistrazioneInApp must be called
		// before the fragment is shown to have any effect.
		if (registrazioneInApp)
			giaRegistrato.setVisibility(View.GONE);
	}

	private void initListener() {

		giaRegistrato.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.contenitore_fragment_principale, new LoginConPasswordSmartphone(), "").commit();
				// These are two separate transactions, each with its own back stack entry. One
				// Back press therefore undoes only the secondary replacement.
				getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.contenitore_fragment_secondario, new LoginSecondario(), "").commit();

			}
		});

	}

	public void setRegistrazioneInApp(boolean registrazioneInApp) {
		this.registrazioneInApp = registrazioneInApp;
	}
}
