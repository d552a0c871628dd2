/*
 * Builds the two pages of a ranking ViewPager: one page lists global ranking entries through
 * ClassificaListaAdapter, and the other hosts a WebView loaded from the "premi" config URL.
 * getCount answers those two pages whatever the global and weekly lists hold.
 * instantiateItem inflates the page for a position and attaches it to the container, and
 * destroyItem detaches it. Links tapped in the WebView never load inside it: PDF links prompt for
 * a download through DownloadManager, and any other URL goes to an external ACTION_VIEW activity.
 */
package it.peldatra.deagostini.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import it.peldatra.deagostini.R;
import it.peldatra.deagostini.oggetti.OggettoClassifica;
import it.peldatra.deagostini.tools.Controllore;

public class ClassificaAdapter extends PagerAdapter {

	/**
	 * Ranking data shared by every page.
	 */
	private OggettoClassifica classifica;
	/**
	 * Serves as inflater source, dialog context, system service provider and starter of external
	 * intents.
	 */
	private FragmentActivity activity;

	public ClassificaAdapter(FragmentActivity activity, OggettoClassifica classifica) {
		this.activity = activity;
		this.classifica = classifica;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page is returned from instantiateItem as its own View, so an identity check is
		// enough to match a page to its key.
		return view == object;
	}
	
	@Override
	public int getCount() {
		// Two pages, the global list and the prizes page, whether or not both lists hold entries;
		// instantiateItem builds pages only for a count of 2.
		if(classifica.getClassificaGlobale() != null && classifica.getClassificaSettimanale() != null && classifica.getClassificaSettimanale().size() > 0 && classifica.getClassificaGlobale().size() > 0){
			return 2;
		}else{
			return 2;
		}
	
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		
		View itemView = null;
			
			// Pages are built only when getCount is 2, which it always answers.
			if(getCount() == 2){
				if(position == 0){
					itemView = activity.getLayoutInflater().inflate(R.layout.classifica_listview, container, false);
					ListView lista = (ListView) itemView.findViewById(R.id.lista);
					// Transparent cache hint, no dividers, a transparent selector and no scrollbar
					// let the rows sit directly on the page background.
					lista.setCacheColorHint(Color.TRANSPARENT);
					lista.setDividerHeight(0);
		 		    lista.setSelector(android.R.color.transparent);
		 		    lista.setVerticalScrollBarEnabled(false);
		 		    // Rows come from the global list only; the weekly list is not shown on this
		 		    // page.
		 		    ClassificaListaAdapter adapter = new ClassificaListaAdapter(activity, classifica.getClassificaGlobale());
					lista.setAdapter(adapter);
				}else if (position == 1){
					itemView = activity.getLayoutInflater().inflate(R.layout.web, container, false);
					WebView web = (WebView) itemView.findViewById(R.id.web_home);
					web.setWebChromeClient(new WebChromeClient());
					web.setWebViewClient(new WebViewClient() {
				        @SuppressWarnings("deprecation")
						@Override
				        public void onReceivedError(WebView view, int errCode, String description, String failingUrl) {
							// Load errors are only logged and the page is left as it is.
							Log.d("WEB_VIEW_TEST", "error code:" + errCode + " - " + description);
				        }
				        
				        @Override
				       public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				    	   System.out.println("ciao " + url);
				    	   // PDF links are offered as a download, everything else opens externally
				    	   if (url.endsWith(".pdf")) {
				    		   // Reached only for URLs ending in lowercase ".pdf", because the
				    		   // suffix check is case-sensitive; ".PDF" falls to the external-view
				    		   // branch.
				    		   AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				    		   builder.setTitle("Attenzione");
				    		   builder.setMessage("Vuoi scaricare il file del regolamento?");
				    		   
				    		   builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@SuppressLint("NewApi")
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// url is final so this listener can still use it after
										// shouldOverrideUrlLoading has returned.
										Uri pdfUri=Uri.parse(url);
										DownloadManager.Request r = new DownloadManager.Request(pdfUri);
										r.setDescription("");
										r.setTitle("Super");
										// Media scanning and a completion notification are set
										// only on Honeycomb and later; older devices keep the
										// request defaults.
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									       r.allowScanningByMediaScanner();
								         r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
									    } 
										// Fixed file name in the public Downloads folder, so every
										// download gets the same name whatever the URL.
										r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "RegolamentoSuper.pdf");
								        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
								        // enqueue returns at once while the system service runs
								        // the download; the returned id is not kept.
								        dm.enqueue(r);
								}});
				    		   // A null listener means the negative button only dismisses the
				    		   // dialog.
				    		   builder.setNegativeButton(android.R.string.no, null);
								
								AlertDialog dialog = builder.create();
								dialog.show();
							
				    	   }else{
				    		   // Opens in whichever app handles ACTION_VIEW for the URL; a link that no
				    		   // app handles does nothing.
				    		   Intent i = new Intent(Intent.ACTION_VIEW);
				    		   i.setData(Uri.parse(url));
				    		   try {
				    		   	activity.startActivity(i);
				    		   } catch (ActivityNotFoundException e) {
				    		   	e.printStackTrace();
				    		   }
				    		
				    	   }
				    	  
				    	   return true;
				       }		       
					});
					
					
					web.getSettings().setJavaScriptEnabled(true);
					// A transparent WebView background lets the layout behind it show through.
					web.setBackgroundColor(Color.TRANSPARENT);
					// The adapter instance is exposed to page scripts under the name
					// SuperInterface only from API 17, where scripts reach only its
					// @JavascriptInterface methods; below, every public method would be reachable.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						web.addJavascriptInterface(this, "SuperInterface");
					}
					web.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
				
					// The URL is read from the shared config map under "premi", and loadUrl starts
					// loading asynchronously.
					web.loadUrl(Controllore.getInstance().getConfig().get("premi"));
					
					itemView.findViewById(R.id.image_close).setVisibility(View.GONE);
					// nome_evento may be absent from this layout, so it is hidden only when found.
					if(itemView.findViewById(R.id.nome_evento) != null){
						itemView.findViewById(R.id.nome_evento).setVisibility(View.GONE);
					}
				}
				((ViewPager) container).addView(itemView);
			}
	     
		// The returned view is the page key that comes back to isViewFromObject and destroyItem.
		return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}
	

}
