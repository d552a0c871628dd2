/*
 * Startup screen that loads the app's remote setup before any home screen opens. It shows a
 * cropped background, makes sure the shared image loader is initialised, then chains two GET
 * requests. The first fetches the config, whose URL is chosen by the isTablet resource. On a
 * non-error reply, the second fetches the reload, whose URL comes from the config held by
 * Controllore. Once the reload is parsed and stored, it starts HomeTablet or HomeSmartPhone and
 * finishes itself. A failure in either step shows a dialog that retries from the config request or
 * closes the splash.
 */
package it.peldatra.deagostini;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import it.peldatra.deagostini.oggetti.Errore;
import it.peldatra.deagostini.tools.Chiamate;
import it.peldatra.deagostini.tools.Controllore;
import it.peldatra.deagostini.tools.Ids;
import it.peldatra.deagostini.tools.Parser;
import it.peldatra.deagostini.tools.Tools;

/**
 * Schermata di avvio: scarica la configurazione e il reload, poi apre la home
 * del tablet o dello smartphone.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, since a window feature cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ImageView sfondo = new ImageView(this);
		sfondo.setScaleType(ImageView.ScaleType.CENTER_CROP);
		sfondo.setImageResource(R.drawable.super_bkg_splash);
		setContentView(sfondo);

		// The image loader is a process-wide singleton, so it is initialised only on the first
		// start of the splash.
		if (!ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		chiamataConfig();
	}

	private void chiamataConfig() {
		String versione;
		try {
			versione = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Without a version name, the VERSION placeholder is simply removed from the URL.
			versione = "";
		}
		String url = getResources().getBoolean(R.bool.isTablet) ? Ids.CONFIG_URL_TABLET : Ids.CONFIG_URL_SMARTPHONE;
		// String.replace swaps every occurrence, so with a versionName of 2.1 each VERSION in the
		// URL becomes 2.1.
		url = url.replace("VERSION", versione).replace("DEVICEID", Tools.getInstance().guessDeviceId(this));
		Chiamate.get(url, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String risposta) {
				try {
					Object esito = Parser.getInstance().parsaConfig(risposta);
					if (esito instanceof Errore)
						mostraErrore(((Errore) esito).get("message"));
					else
						chiamataReload();
				} catch (Exception e) {
					e.printStackTrace();
					mostraErrore("Si sono verificati degli errori di rete!");
				}
			}

			@Override
			public void onFailure(Throwable e, String risposta) {
				mostraErrore("Si sono verificati degli errori di rete!");
			}
		});
	}

	private void chiamataReload() {
		// Reads the reload URL from Controllore, so this call is made only after a config reply
		// parsed without an Errore.
		Chiamate.get(Controllore.getInstance().getConfig().get(Ids.RELOAD), null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String risposta) {
				try {
					Controllore.getInstance().setReload(Parser.getInstance().parsaReload(risposta));
					boolean tablet = getResources().getBoolean(R.bool.isTablet);
					startActivity(new Intent(SplashActivity.this, tablet ? HomeTablet.class : HomeSmartPhone.class));
					finish();
				} catch (Exception e) {
					e.printStackTrace();
					mostraErrore("Si sono verificati degli errori di rete!");
				}
			}

			@Override
			public void onFailure(Throwable e, String risposta) {
				mostraErrore("Si sono verificati degli errori di rete!");
			}
		});
	}

	private void mostraErrore(String messaggio) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(messaggio);
		builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Retrying restarts from the config request, even when it was the reload request
				// that failed.
				chiamataConfig();
			}
		});
		builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.create().show();
	}
}
