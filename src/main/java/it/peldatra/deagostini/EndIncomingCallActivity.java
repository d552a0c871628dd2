/*
 * Shows the closing message of a simulated incoming call. It reads the string map passed under
 * "OGGETTO", renders its "postmessage" entry as HTML with clickable links, and finishes when the
 * close image is tapped. The screen orientation is taken from the "orientation" int extra.
 */
package it.peldatra.deagostini;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

public class EndIncomingCallActivity extends Activity{

	private ImageView chiudi = null;

	private HashMap<String, String> oggettoTimeStampSecondScreen;

	private TextView testo = null;

	@Override
	public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call has
		// to stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.end_incoming_call);
		chiudi = (ImageView) findViewById(R.id.chiudi);
		testo = (TextView) findViewById(R.id.testo);

		oggettoTimeStampSecondScreen = (HashMap<String, String>)getIntent().getExtras().getSerializable("OGGETTO");
		testo.setText(Html.fromHtml(oggettoTimeStampSecondScreen.get("postmessage")));
		testo.setMovementMethod(LinkMovementMethod.getInstance());

		chiudi.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// A missing extra defaults to 0 (portrait), and any value other than 0 or 1 leaves the
		// orientation unchanged.
		switch (getIntent().getIntExtra("orientation", 0)){
			case 0:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case 1:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
		}
	}
}
