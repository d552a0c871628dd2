/*
 * Shows a frameless, translucent loading popup with no title bar and no buttons, whose window
 * background dims what lies behind it.
 */
package it.peldatra.deagostini.fragment.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.peldatra.deagostini.R;

public class CaricamentoPopup extends DialogFragment
{	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate (R.layout.caricamento_popup, container, false);
        // The eight-digit colour is read as ARGB, so a partly opaque black covers the screen
        // behind the popup.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor ("#96000000")));
        return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
	}	
}
