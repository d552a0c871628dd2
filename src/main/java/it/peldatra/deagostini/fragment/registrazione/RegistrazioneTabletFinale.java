/*
 * Final registration screen: it sends an analytics event and, when the entra image is tapped,
 * clears the fragment back stack and asks the host activity to run chiamataStatus and then
 * chiamataTogglePush. The host must be a SuperActivity, or the casts throw ClassCastException.
 */
package it.peldatra.deagostini.fragment.registrazione;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import it.peldatra.deagostini.R;
import it.peldatra.deagostini.SuperActivity;

public class RegistrazioneTabletFinale extends Fragment {

	private View mainView = null;
	private ImageView fine = null;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.registazione_finale_smartphone, container, false);
		init();
		initListener();

		EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("ACCESSO AREA", "REGISTRAZIONE STEP 4", null, null).build());

		return mainView;
	}

	private void init() {
		fine = (ImageView) mainView.findViewById(R.id.entra);
	}

	private void initListener() {
		fine.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so Back no longer
				// returns to the registration steps. The count check skips the pop when nothing
				// was stacked.
				if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0)
					getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				((SuperActivity) getActivity()).chiamataStatus();
				((SuperActivity) getActivity()).chiamataTogglePush();
			}
		});
	}

}
