/*
 * Shows the text stored in Controllore and hands it to the system's share chooser, the same way
 * the web pages' condividi shares a text.
 */
package it.peldatra.deagostini.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import it.peldatra.deagostini.tools.Controllore;

/**
 * Dialog fragment whose message is the share text read when the dialog is built. Condividi sends
 * that text as text/plain with the subject Super through a chooser.
 */
public class CondividiDialog extends DialogFragment
{

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Read once and captured, so the message and the shared text stay the same even if
		// Controllore's text changes while the dialog is open.
		final String testo = Controllore.getInstance().getStringaDaCondividere();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(testo);
		builder.setPositiveButton("Condividi", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Super");
				sendIntent.putExtra(Intent.EXTRA_TEXT, testo);
				startActivity(Intent.createChooser(sendIntent, "Come vuoi condividere?"));
			}
		});
		// A null listener leaves the button to just dismiss the dialog.
		builder.setNegativeButton("Annulla", null);
		return builder.create();
	}
}
