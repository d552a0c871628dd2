/*
 * Opens the URL from the Ids.LINK extra in a full-screen WebView with JavaScript on. The screen is
 * locked to portrait when the Ids.ORIENTATION extra matches Ids.PORTRAIT in any letter case, and
 * to landscape otherwise.
 */
package it.peldatra.deagostini.fragment;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.peldatra.deagostini.tools.Ids;

/**
 * Activity, nonostante il nome: mostra la pagina del gioco (extra "link")
 * nell'orientamento richiesto (extra Ids.ORIENTATION).
 */
public class FragmentGiochiNuovaWeb extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Comparing from the constant's side makes a missing extra count as landscape.
		if (Ids.PORTRAIT.equalsIgnoreCase(getIntent().getStringExtra(Ids.ORIENTATION)))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		WebView web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient());
		setContentView(web);
		web.loadUrl(getIntent().getStringExtra(Ids.LINK));
	}
}
