/*
 * Hosts a WebView that loads the URL passed to setLink and exposes this fragment to the page's
 * JavaScript as "SuperInterface". Through it the page can share text, queue downloads, open
 * registration and clear the host's giocoInCorso flag. onResume loads the link only when it
 * differs from the current URL, so setLink must come before the fragment resumes. Navigation
 * started by the page is sent to an external ACTION_VIEW activity instead of loading in place. The
 * host must be HomeSmartPhone on phones and HomeTablet on tablets, as chosen by R.bool.isTablet,
 * because many branches cast getActivity() to one of them.
 */
package it.peldatra.deagostini.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import it.peldatra.deagostini.HomeSmartPhone;
import it.peldatra.deagostini.HomeTablet;
import it.peldatra.deagostini.R;
import it.peldatra.deagostini.SuperActivity;
import it.peldatra.deagostini.fragment.smartphone.registrazione.RegistrazioneSmartphoneZero;

@SuppressLint("HandlerLeak")
public class FragmentUploadWeb extends Fragment {
	// globali
	private View mainView = null;
	private WebView web = null;
	private ImageView chiudi = null;
	private ProgressDialog progressDialog = null;
	private TextView nomeEvento = null;

	/**
	 * An empty evento hides the title on phones.
	 */
	private String link = "";
	private String evento = "";

	private boolean extUrl = false;
	private boolean baseUrlLoaded = false;

	/**
	 * Saved in onAttach, so registrazione can still reach the host when getActivity() returns
	 * null.
	 */
	private Activity mActivity = null;

	/**
	 * Request code for the file choosers. The result goes to the activity, since the chooser is
	 * started on it.
	 */
	public final static int FILECHOOSER_RESULTCODE = 1;
	/**
	 * Static, so it is shared by every instance and holds only the latest chooser callback.
	 */
	public static ValueCallback<Uri> mUploadMessage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// On phones the menu and bar are restored before the views are bound.
		mainView = inflater.inflate(R.layout.upload_web, container, false);

		// se non sono tablet assicuro che TUTTO venga ripristinato al corretto posto.
		if (!(getResources().getBoolean(R.bool.isTablet))) {
			((HomeSmartPhone) getActivity()).abilitaMenu(true);
			((HomeSmartPhone) getActivity()).nascondiBarra(false);
		}

		// init
		init();
		initListener();
		return mainView;
	}

	// il link da caricare va passato alla classe con setLink
	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		// load di tutto il necessario (qui il web e il caricamento)
		chiudi = (ImageView) mainView.findViewById(R.id.image_close);
		nomeEvento = (TextView) mainView.findViewById(R.id.nome_evento);
		// Pops the whole back stack, then restores navigation and bars: portrait on phones; on
		// tablets, landscape plus a new FragmentHomeSecondario in the secondary container.
		chiudi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
				if (!getResources().getBoolean(R.bool.isTablet)) {
					((HomeSmartPhone) getActivity()).setNavigazioneAbilitata(true);
					((HomeSmartPhone) getActivity()).mostraBarre();
					((HomeSmartPhone) getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					((HomeTablet) getActivity()).setNavigazioneAbilitata(true);
					((HomeTablet) getActivity()).mostraBarre();
					((HomeTablet) getActivity())
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					((HomeTablet) getActivity())
							.getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.contenitore_fragment_secondario, new FragmentHomeSecondario())
							.commit();
				}
			}
		});

		web = (WebView) mainView.findViewById(R.id.web_home);
		web.setWebChromeClient(new WebChromeClient() {
			// None of these three overloads carries @Override. Each stores the callback in
			// mUploadMessage and opens a chooser on the activity; the two-argument one accepts any
			// type, the others only images.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				getActivity().startActivityForResult(Intent.createChooser(i, "File Chooser"),
						FILECHOOSER_RESULTCODE);
			}

			public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				getActivity().startActivityForResult(
						Intent.createChooser(i, "File Browser"),
						FILECHOOSER_RESULTCODE);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				getActivity().startActivityForResult(
						Intent.createChooser(i, "File Chooser"),
						FILECHOOSER_RESULTCODE);

			}
		});

		web.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Errors are only logged; the WebView keeps whatever it displays.
				Log.d("WEB_VIEW_TEST", "error code:" + errorCode + " - " + description);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				System.out.println("ciao "+url);
			    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			    try {
			    	startActivity(i);
			    } catch (ActivityNotFoundException e) {
			    	e.printStackTrace();
			    }
			    return true;
			}
		});

		// Needed for the SuperInterface calls and for the javascript: URLs in stoppaGioco and
		// riprendiGioco.
		web.getSettings().setJavaScriptEnabled(true);
		web.setBackgroundColor(Color.TRANSPARENT);

		// attacco la classe come riferimento in javascript
		web.addJavascriptInterface(this, "SuperInterface");

		// TUTTO QUESTO E' FATTO PER DISTINGUERE TABLET DA SMARTPHONE
		chiudi.setVisibility(View.GONE);
		// evento is read only here, so setEvento must come before onCreateView. On tablets
		// nomeEvento stays as the layout defines it.
		if (!(getResources().getBoolean(R.bool.isTablet))) {
			// imposto il titolo
			if (this.evento.equalsIgnoreCase("")) {
				nomeEvento.setVisibility(View.GONE);
			} else {
				nomeEvento.setText(evento);
			}
		}
	}

	@Override
	public void onResume() {
		// Skips reloading a page that is already showing. equalsIgnoreCase(null) is false, so the
		// first resume, when getUrl() is still null, always loads.
		if (!link.equalsIgnoreCase(web.getUrl())) {
			web.loadUrl(link);
		}
		super.onResume();
	}

	private void initListener() {
	}

	// ///////////////////////classi collegate a javascript quindi mettere l'annotation//////////////////////////

	@JavascriptInterface
	public void condividi(final String testo) {
		// Called from page JavaScript; opens the system share chooser with the page's text.
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Super");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, testo);
		startActivity(Intent.createChooser(intent, "Come vuoi condividere?"));
	}

	@JavascriptInterface
	public void scaricaFoto(final String url) {
		Toast.makeText(getActivity(), "Scarico foto", Toast.LENGTH_SHORT).show();
		scaricaFile(url);
	}

	@JavascriptInterface
	public void scaricaVideo(final String url) {
		Toast.makeText(getActivity(), "Scarico Video", Toast.LENGTH_SHORT).show();
		scaricaFile(url);
	}

	@JavascriptInterface
	public void registrazione(final String prova) {

		System.out.println("REGISTRAZIONE");
		// JavaScript interface calls arrive on a WebView background thread, so the fragment work
		// is posted to the UI thread. It clears the back stack through buttaBackstack, then
		// replaces the main container and adds the change to the back stack. If the fragment is
		// detached by then, it uses mActivity instead.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((SuperActivity) getActivity()).buttaBackstack();
				RegistrazioneSmartphoneZero f = new RegistrazioneSmartphoneZero();
				if (getActivity() == null) {
					System.out.println("REGISTRAZIONE NULL");
					((SuperActivity) mActivity).getSupportFragmentManager().beginTransaction()
							.addToBackStack(null)
							.replace(R.id.contenitore_fragment_principale, f)
							.commit();
					if (!mActivity.getResources().getBoolean(R.bool.isTablet)) {
						((HomeSmartPhone) mActivity).mostraBarre();
					} else {
						((HomeTablet) mActivity).mostraBarre();
					}
				} else {
					if (!getResources().getBoolean(R.bool.isTablet)) {
						((HomeSmartPhone) getActivity()).mostraBarre();
					} else {
						((HomeTablet) getActivity()).mostraBarre();
					}
					getActivity().getSupportFragmentManager().beginTransaction()
							.addToBackStack(null)
							.replace(R.id.contenitore_fragment_principale, f)
							.commit();
				}
			}
		});

	}

	@JavascriptInterface
	public void chiamataStelline(final String valore) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread for the same reason as registrazione and clears the host's
				// giocoInCorso flag; valore is not read.
				if (!getResources().getBoolean(R.bool.isTablet)) {
					((HomeSmartPhone) getActivity()).giocoInCorso = false;
				} else {
					((HomeTablet) getActivity()).giocoInCorso = false;
				}
			}
		});
	}

	// ///////////////////////FINE ZONA JAVASCRIPT FUNCTIONS ////////////////////////////

	// imposta l'url da caricare
	public void setLink(String link, boolean premi, boolean gioco, boolean extUrl) {
		// The link is read in onResume, so calling this on a fragment already shown takes effect
		// at its next resume.
		this.link = link;
		this.extUrl = extUrl;
		this.baseUrlLoaded = false;
	}

	public void stoppaGioco() {
		// Calls the page's own pauseGame/resumeGame through a javascript: URL; the view must
		// already exist, since web is bound in init.
		web.loadUrl("javascript:pauseGame();");
	}

	public void riprendiGioco() {
		web.loadUrl("javascript:resumeGame();");
	}

	public void dismissCurrentProgressDialog() {
		// Nulls the field, so a second call does nothing.
		if (progressDialog != null) {
			progressDialog.hide();
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public void displayMessage(String message) {
		if (message != null) {
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
	}

	public String getEvento() {
		return evento;
	}

	public void setEvento(String evento) {
		this.evento = evento;
	}

	@SuppressLint("NewApi")
	private void scaricaFile(String url) {
		Uri source = Uri.parse(url);
		// Takes the name after the last slash: "a/b.jpg" gives "b.jpg", and "a/b.jpg?x=1" keeps
		// "b.jpg?x=1". A trailing slash gives an empty name, and a URL with no slash gives
		// "file.bin".
		int lastSlash = url.lastIndexOf('/');
		String fileName = "file.bin";

		if (lastSlash >= 0) {
			fileName = url.substring(lastSlash + 1);

		}

		DownloadManager.Request request = new DownloadManager.Request(source);
		request.setDescription("");
		request.setTitle("Super!");

		// Media scanning and the completion notification are set only on Honeycomb and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			request.allowScanningByMediaScanner();
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

		}

		// Saves to the public Downloads folder. The download then runs in the system service
		// whatever happens to the fragment, and the returned id is not kept.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
		DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

		manager.enqueue(request);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Keeps the host for registrazione's detached case.
		this.mActivity = activity;
	}
}
