/*
 * Shows a frameless dialog asking for a user name for a password reset. The OK image checks the
 * name and hands it to the hosting SuperActivity's chiamataResettaPassword. The close image just
 * dismisses.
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

public class ResettaPasswordDialog extends DialogFragment
{

	private ImageView ok = null;
	private AnyEditTextView nome = null;
	private ImageView chiudi = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View v = inflater.inflate(R.layout.resetta_password_dialog, null);
		
		ok = (ImageView) v.findViewById(R.id.pin_ok_button);
		nome = (AnyEditTextView) v.findViewById(R.id.nome_utente);
		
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

				// Anything shorter than three characters, such as "ab", only marks the field with
				// an error and keeps the dialog open. The host must be a SuperActivity, or the
				// cast below throws.
				if (nome.getText().length() < 3)
					nome.setError("Inserire un nome valido.");
				else
				{
					((SuperActivity) getActivity()).chiamataResettaPassword(nome.getText().toString());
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
