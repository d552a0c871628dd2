/*
 * Shows the secondary panel of the tablet registration screen, with an "already registered" area
 * that opens the password login. Tapping it fills the main pane with LoginConPasswordSmartphone
 * and the secondary pane with LoginSecondario. When the flag for in-app registration is set, the
 * area is hidden, so no click can reach the handler.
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

public class ScegliLoginTabletSecondario extends Fragment {
	private View mainView = null;
	private boolean registrazioneInApp = false;
	private LinearLayout giaRegistrato = null;

	int pos = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.scegli_login_tablet_secondario,
				container, false);
		init();
		initListener();
		return mainView;
	}

	private void init() {
		giaRegistrato = (LinearLayout) mainView
				.findViewById(R.id.gia_registrato_layout);
		// The flag is read once, while the view is built, so setRegistrazioneInApp has to be
		// called before the fragment is added; a later call has no effect on visibility.
		if (registrazioneInApp) {
			giaRegistrato.setVisibility(View.GONE);
		}
	}

	private void initListener() {
		giaRegistrato.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Two separate transactions swap the main pane and the secondary pane. Each is on
				// the back stack; while LoginSecondario shows, HomeTablet's Back pops both.
				getActivity()
						.getSupportFragmentManager()
						.beginTransaction()
						.addToBackStack(null)
						.replace(R.id.contenitore_fragment_principale,
								new LoginConPasswordSmartphone(), "").commit();
				getActivity()
						.getSupportFragmentManager()
						.beginTransaction()
						.addToBackStack(null)
						.replace(R.id.contenitore_fragment_secondario,
								new LoginSecondario(), "").commit();
			}
		});
	}

	public void setRegistrazioneInApp(boolean registrazioneInApp) {
		this.registrazioneInApp = registrazioneInApp;
	}
}
