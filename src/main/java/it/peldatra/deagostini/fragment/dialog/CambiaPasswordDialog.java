/*
 * Shows a frameless dialog for changing the password. The user types the old password, the new
 * one, and the new one again. Tapping the OK image runs the checks in order, then passes the new
 * and old values to the hosting SuperActivity's chiamataCambiaPassword and closes. The close image
 * dismisses without any call.
 */
package it.peldatra.deagostini.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.peldatra.deagostini.R;
import it.peldatra.deagostini.SuperActivity;
import it.peldatra.deagostini.tools.AnyEditTextView;

public class CambiaPasswordDialog extends DialogFragment
{

	private ImageView ok = null;
	private AnyEditTextView vecchia = null;
	private AnyEditTextView nuova = null;
	private AnyEditTextView ripeti = null;
	private ImageView chiudi = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View v = inflater.inflate(R.layout.cambia_password_dialog, null);
		
		ok = (ImageView) v.findViewById(R.id.pin_ok_button);
		vecchia = (AnyEditTextView) v.findViewById(R.id.vecchia_password);
		nuova = (AnyEditTextView) v.findViewById(R.id.nuova_password);
		ripeti = (AnyEditTextView) v.findViewById(R.id.ripeti_password);
		chiudi = (ImageView) v.findViewById(R.id.close);
		chiudi.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		
		ok.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{

				// Checks stop at the first failure and mark only that field, e.g. a five-character
				// old password shows the error on vecchia and leaves the others untouched. The
				// host activity is reached only when all three checks pass.
				if (vecchia.getText().length() < 6)
					vecchia.setError("La password deve essere lunga almeno 6 caratteri");
				else if (nuova.getText().length() < 6)
					nuova.setError("La password deve essere lunga almeno 6 caratteri");
				else if (!nuova.getText().toString().equals(ripeti.getText().toString()))
					nuova.setError("Le due password non concidono");
				else
				{
					((SuperActivity) getActivity()).chiamataCambiaPassword(nuova.getText().toString(), vecchia.getText().toString());
					// The dialog is dismissed right after the request is handed off, so it does
					// not wait for any result.
					dismiss();
				}

			}
		});

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, 0);
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
}
