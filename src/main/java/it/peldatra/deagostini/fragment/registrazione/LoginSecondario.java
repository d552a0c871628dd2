/*
 * Tablet side-panel fragment with no controls: its whole view is the splash background, cropped to
 * fill the container and built in code rather than inflated from a layout.
 */
package it.peldatra.deagostini.fragment.registrazione;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.peldatra.deagostini.R;

/**
 * Pannello secondario del tablet mostrato accanto al login con password.
 */
public class LoginSecondario extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView sfondo = new ImageView(getActivity());
		sfondo.setScaleType(ImageView.ScaleType.CENTER_CROP);
		sfondo.setImageResource(R.drawable.super_bkg_splash);
		return sfondo;
	}
}
