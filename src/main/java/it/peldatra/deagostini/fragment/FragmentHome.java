/*
 * Tablet home screen with a single image that the host fills through aggiornaGrafica, which loads
 * a URL with the shared ImageLoader options. Each view creation logs a "HOME" access event to
 * analytics, and each resume calls chiamataHome on the host.
 */
package it.peldatra.deagostini.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.peldatra.deagostini.HomeTablet;
import it.peldatra.deagostini.R;
import it.peldatra.deagostini.tools.Controllore;

public class FragmentHome extends Fragment{

	private View mainView = null;
	private ImageView image = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.home, container,false);
		init();
		initListener();
		// Sent once for every view creation, including when the fragment returns from the back
		// stack.
		EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("ACCESSO AREA", "HOME",	null,null).build());

		return mainView;
	}
	
	/**
	 * The host must be a HomeTablet, or the cast throws.
	 */
	@Override
	public void onResume() {
		((HomeTablet)getActivity()).chiamataHome();
		
		super.onResume();
	}

	private void init() {
		image = (ImageView) mainView.findViewById(R.id.home_home);
		
	}

	private void initListener() {
	}
	

	/**
	 * Call only after onCreateView, because image is null until init runs.
	 */
	public void aggiornaGrafica(String immagine) {
		ImageLoader.getInstance().displayImage( immagine, image,Controllore.options);
	}

}
