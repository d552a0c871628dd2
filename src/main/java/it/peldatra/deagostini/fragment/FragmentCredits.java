/*
 * Shows a web page inside the app and lets that page call back into Android through the
 * "SuperInterface" JavaScript bridge, which can share text, download photos or videos, open
 * registration and clear the host's game flag. setLink and setEvento must run before the view is
 * created, because onCreateView and init read the flags and the title, and onResume loads the link
 * into the WebView. Tapped links are never loaded in the WebView; they are handed to the system as
 * a view intent. The close button empties the back stack and puts the phone or tablet host back
 * into its normal navigation and orientation.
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
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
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
public class FragmentCredits extends Fragment{

	private View mainView = null;
	private WebView web = null;
	private ImageView chiudi = null;
	private ProgressDialog progressDialog = null;
	private TextView nomeEvento = null;
	/**
	 * URL that onResume loads; it stays empty until setLink is called.
	 */
	private String link = "";
	/**
	 * Title shown above the page on phones; an empty string hides the title view, and it must not
	 * be null because init calls equalsIgnoreCase on it.
	 */
	private String evento = "";
	/**
	 * premi hides the close button, uses the single-column layout and, on phones, turns the host
	 * menu and bar back on; gioco turns on database and DOM storage; extUrl keeps the JavaScript
	 * bridge off.
	 */
	private boolean premi = false;
	private boolean gioco = false;
	private boolean extUrl = false;
	private boolean baseUrlLoaded = false;
	/**
	 * Saved in onAttach so registrazione can still reach the activity after clearing the back
	 * stack leaves getActivity() returning null.
	 */
	private Activity mActivity = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.web, container,false);
		// On phones the host must be a HomeSmartPhone, or the cast throws.
		if(premi && !getResources().getBoolean(R.bool.isTablet)){
			((HomeSmartPhone)getActivity()).abilitaMenu(true);
			((HomeSmartPhone)getActivity()).nascondiBarra(false);
		}
		
		// init must run before onResume, which reads web.
		init();
		initListener();

		
		return mainView;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		chiudi = (ImageView) mainView.findViewById(R.id.image_close);
		nomeEvento = (TextView) mainView.findViewById(R.id.nome_evento);
		
		chiudi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, and then
				// the host's navigation and bars are restored: portrait on phones, and landscape
				// on tablets, where the secondary container also gets a fresh
				// FragmentHomeSecondario.
				getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				if(!getResources().getBoolean(R.bool.isTablet)){
					((HomeSmartPhone)getActivity()).setNavigazioneAbilitata(true);
					((HomeSmartPhone)getActivity()).mostraBarre();
					((HomeSmartPhone)getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				else{
					((HomeTablet)getActivity()).setNavigazioneAbilitata(true);
					((HomeTablet)getActivity()).mostraBarre();
					((HomeTablet)getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					((HomeTablet)getActivity()).getSupportFragmentManager().beginTransaction().replace(R.id.contenitore_fragment_secondario, new FragmentHomeSecondario()).commit();
				}
			}
		});
		
		web = (WebView) mainView.findViewById(R.id.web_home);

		
		web.setWebChromeClient(new WebChromeClient());
		
		web.setWebViewClient( new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.d("WEB_VIEW_TEST", "error code:" + errorCode + " - " + description);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				System.out.println("ciao " + url);
				// i link cliccati si aprono fuori dall'app
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// If no app can open the URL, the exception is only printed and nothing opens.
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				// Returning true stops the WebView from loading the URL itself, so the shown page
				// never changes after a tap.
				return true;
			}
			
		});
		
		// JavaScript is needed for pages that call SuperInterface and for the javascript: URLs
		// sent by stoppaGioco and riprendiGioco.
		web.getSettings().setJavaScriptEnabled(true);
		web.setBackgroundColor(Color.TRANSPARENT);
		
		// SuperInterface solo per le pagine dell'app, non per un link esterno
		if(!extUrl)
			web.addJavascriptInterface(this, "SuperInterface");
		
		
		// Game pages get overview mode, no wide viewport, and database and DOM storage.
		if(gioco){
			web.getSettings().setLoadWithOverviewMode(true);
			web.getSettings().setUseWideViewPort(false);
			web.getSettings().setDatabaseEnabled(true);
			web.getSettings().setDomStorageEnabled(true);
		}
		if(premi){
			web.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			chiudi.setVisibility(View.GONE);
		}
		
		// On tablets the title view is left as the layout defines it.
		if(!getResources().getBoolean(R.bool.isTablet)){
			if(evento.equalsIgnoreCase(""))
				nomeEvento.setVisibility(View.GONE);
			else
				nomeEvento.setText(evento);
		}
		
	}
	
	@Override
	public void onResume() {
		// getUrl() is null before the first load, and equalsIgnoreCase(null) is false, so the
		// first resume always loads link; later resumes reload only if the current URL differs
		// from link, ignoring case.
		if(!link.equalsIgnoreCase(web.getUrl())){
			web.loadUrl(link);
		}
		super.onResume();
	}
	
	private void initListener() {
		
	}
	
	/**
	 *Funzioni richiamate in JS dalle pagine caricate nella WebView
	 */
	@JavascriptInterface
	public void condividi(String testo){
		// Builds a plain-text send intent with the page's text and a fixed subject, and shows the
		// system chooser.
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
	    sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Super");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, testo);
		startActivity(Intent.createChooser(sharingIntent, "Come vuoi condividere?"));
	}
	
	@JavascriptInterface
	public void scaricaFoto(String url){
		// Differs from scaricaVideo only in its toast text; both enqueue through scaricaFile.
		Toast.makeText(getActivity(), "Scarico foto", Toast.LENGTH_SHORT).show();
		scaricaFile(url);
	}
	
	@JavascriptInterface
	public void scaricaVideo(String url){
		Toast.makeText(getActivity(), "Scarico Video", Toast.LENGTH_SHORT).show();
		scaricaFile(url);
	}
	
	@JavascriptInterface
	public void registrazione(String prova){
		System.out.println("REGISTRAZIONE");

		// Bridge calls arrive off the UI thread, so the fragment work is posted to it. The back
		// stack is emptied first, and the registration fragment then replaces the main container
		// with a back stack entry.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				((SuperActivity)getActivity()).buttaBackstack();
				RegistrazioneSmartphoneZero fragment = new RegistrazioneSmartphoneZero();

				// dopo aver svuotato il backstack il fragment puo' risultare staccato dall'activity
				if(getActivity()==null){
					System.out.println("REGISTRAZIONE NULL");
					((SuperActivity)mActivity).getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.contenitore_fragment_principale, fragment).commit();
					// mActivity must be a SuperActivity, and a HomeSmartPhone on phones or a
					// HomeTablet on tablets, to match the casts.
					if(!mActivity.getResources().getBoolean(R.bool.isTablet)){
						((HomeSmartPhone)mActivity).mostraBarre();
					}
					else{
						((HomeTablet)mActivity).mostraBarre();
					}
				}else{
					if(!getResources().getBoolean(R.bool.isTablet)){
						((HomeSmartPhone)getActivity()).mostraBarre();
					}
					else{
						((HomeTablet)	getActivity()).mostraBarre();
					}
					getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.contenitore_fragment_principale, fragment).commit();
				}
			}
		});
	}
	
	@JavascriptInterface
	public void chiamataStelline(String valore){
		// valore is not read; the call only clears giocoInCorso on whichever host is in use.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(!getResources().getBoolean(R.bool.isTablet)){
					((HomeSmartPhone)getActivity()).giocoInCorso = false;
				}
				else{
					((HomeTablet)getActivity()).giocoInCorso = false;
				}
			}
		});
	}

	/**
	 * The flags take effect only if this runs before onCreateView; link is read again on every
	 * onResume, and baseUrlLoaded is reset to false.
	 */
	public void setLink(String link, boolean premi, boolean gioco, boolean extUrl){
		this.link = link;
		this.premi = premi;
		this.gioco = gioco;
		this.extUrl = extUrl;
		baseUrlLoaded = false;
	}
	
	public void stoppaGioco(){
		// Requires the view to be created, since web is null before init; it calls pauseGame() in
		// the loaded page, as riprendiGioco does with resumeGame().
		web.loadUrl("javascript:pauseGame();");
	}
	
	public void riprendiGioco(){
		web.loadUrl("javascript:resumeGame();");
	}
	
	public void dismissCurrentProgressDialog() {
		// Setting the field to null makes later calls do nothing.
		if (progressDialog != null) {
			progressDialog.hide();
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public void displayMessage(String message) {
		// A null message shows no toast.
		if(message!=null)
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}
	
	public String getEvento() {
		return evento;
	}

	public void setEvento(String evento) {
		this.evento = evento;
	}
	
	@SuppressLint("NewApi")
	private void scaricaFile(String url){
		Uri uri = Uri.parse(url);

		//PATH DI DESTINAZIONE E NOME FILE
		String name = nomeFile(url);
		DownloadManager.Request request = new DownloadManager.Request(uri);

		//Setting title of request
		request.setDescription("");
		request.setTitle("Super!");

		// Notifica visibile anche a download completato
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			request.allowScanningByMediaScanner();
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		}
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);

		// Enqueue a new download
		DownloadManager downloadManager= (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		downloadManager.enqueue(request);
	}
	
	private static String nomeFile(String url){
		String name = "file.bin";
		int i = url.lastIndexOf('/');
		if(i>=0){
			name = url.substring(i+1);
		}
		if(name.isEmpty() || name.equals(".") || name.equals("..") || name.indexOf('\\')>=0 || name.indexOf('\0')>=0){
			name = "file.bin";
		}
		return name;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for the case in registrazione where getActivity() is already null.
		mActivity = activity;
		
	}

}
