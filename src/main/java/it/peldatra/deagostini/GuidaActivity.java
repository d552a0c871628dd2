/*
 * Shows a guide layout without a title bar, fading in on open, and closes it when the close image
 * is tapped.
 */
package it.peldatra.deagostini;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;

public class GuidaActivity extends FragmentActivity {

	private ImageView chiudi = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // This has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.guida_activity_tablet);
        
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        chiudi = (ImageView) findViewById(R.id.chiudi);
        chiudi.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }
	@Override
	protected void onPause() {
		super.onPause();
		// Setting the fade again here applies it to the transition that happens as this screen
		// goes away.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
