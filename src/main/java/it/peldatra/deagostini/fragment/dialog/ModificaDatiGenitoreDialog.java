/*
 * Shows a frameless dialog for editing the parent's first name, surname and email, prefilled from
 * the status held by the Controllore singleton. The OK image validates the three fields in order.
 * When all pass, it hands them to the hosting SuperActivity's chiamataModificaDati and dismisses.
 * The close image dismisses without saving.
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
import it.peldatra.deagostini.oggetti.OggettoStatus;
import it.peldatra.deagostini.tools.AnyEditTextView;
import it.peldatra.deagostini.tools.Controllore;

public class ModificaDatiGenitoreDialog extends DialogFragment
{
	private ImageView ok = null;
	private AnyEditTextView nome = null;
	private AnyEditTextView cognome = null;
	private AnyEditTextView mail = null;
	private ImageView chiudi = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View v = inflater.inflate(R.layout.dati_genitore_dialog, null);
		
		ok = (ImageView) v.findViewById(R.id.pin_ok_button);
		nome = (AnyEditTextView) v.findViewById(R.id.nome_genitore);
		cognome = (AnyEditTextView) v.findViewById(R.id.cognome_genitore);
		mail = (AnyEditTextView) v.findViewById(R.id.mail_genitore);
		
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

				// Names and surnames need at least three characters, so "Al" is rejected. Only the
				// first failing field gets an error message. The email is then checked against the
				// platform's email pattern.
				if (nome.getText().length() < 3)
					nome.setError("Inserire un nome valido.");
				else if (cognome.getText().length() < 3)
					cognome.setError("Inserire un cognome valido.");
				else if (!isEmailValid(mail.getText().toString()))
					mail.setError("Inserire un indirizzo email valido.");
				else
				{
					((SuperActivity) getActivity()).chiamataModificaDati(nome.getText().toString(),cognome.getText().toString(),mail.getText().toString());
					dismiss();
				}

			}
		});

		// Prefilling happens after the listeners are set and only when a status exists; with no
		// status the fields keep what the layout provides.
		OggettoStatus s = Controllore.getInstance().getStatus(); 
		
		if (s != null)
		{
			nome.setText("");
			nome.setText(s.get("nomeGenitore"));
			
			cognome.setText("");
			cognome.setText(s.get("cognomeGenitore"));
			
			mail.setText("");
			mail.setText(s.get("mailGenitore"));
		}
		
		return v;
	}

	/**
	 * Matches the whole string against android.util.Patterns.EMAIL_ADDRESS, so an empty string or
	 * an address with extra text around it fails.
	 */
	private boolean isEmailValid(CharSequence email) {
	    return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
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
