/*
 * Shows the ranking screen: a ViewPager with a global list page and a prizes web page, two tab
 * labels, and a header with the user's position, nickname, stars, avatar and a share button. A
 * loading popup appears when the view is created. onResume asks the host SuperActivity to fetch
 * the ranking for this fragment, and aggiornaGrafica fills the screen and closes the popup. The
 * selected page decides which position and share text the header shows and which analytics event
 * is sent. With no ranking lists, an alert replaces the content.
 */
package it.peldatra.deagostini.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.peldatra.deagostini.HomeSmartPhone;
import it.peldatra.deagostini.R;
import it.peldatra.deagostini.SuperActivity;
import it.peldatra.deagostini.fragment.dialog.CaricamentoPopup;
import it.peldatra.deagostini.fragment.dialog.CondividiDialog;
import it.peldatra.deagostini.oggetti.OggettoClassifica;
import it.peldatra.deagostini.tools.Controllore;

public class FragmentClassifica extends Fragment {

	private View mainView = null;
	private ViewPager pager = null;
	private TextView globale = null;
	private TextView premi = null;

	/**
	 * Created with the fragment and reused; aggiornaGrafica and chiudiCaricamento both dismiss it.
	 */
	private CaricamentoPopup cp = new CaricamentoPopup();
	
	private ImageView condividi = null;
	
	private TextView posizione = null;
	private TextView nome = null;
	private TextView stelline = null;
	private ImageView avatar = null;
	
	private LinearLayout contenitorePosizione = null;
	private LinearLayout contenitoreCondivisione = null;
	/**
	 * Replaced by a fresh instance on every share tap that passes the guard.
	 */
	private CondividiDialog condividiDialog = null;

	/**
	 * Share text for the current page; page changes switch it between "social_globale" and
	 * "social_settimanale", and the share tap reads it.
	 */
	private String daCondividere = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		this.mainView = inflater.inflate(R.layout.classifica, container, false);
		init();
		initListener();
		// On non-tablet resources the host is cast to HomeSmartPhone to turn the menu on and show
		// the bar.
		if(!getResources().getBoolean(R.bool.isTablet)){
			((HomeSmartPhone)getActivity()).abilitaMenu(true);
			((HomeSmartPhone)getActivity()).nascondiBarra(false);
		}
		
		// The user cannot cancel the popup; only aggiornaGrafica or chiudiCaricamento close it.
		cp.setCancelable(false);
		// The isAdded check stops the same dialog fragment from being added twice when the view is
		// created again.
		if (cp != null && !cp.isAdded() && !cp.isVisible()) {
			cp.show(getActivity().getSupportFragmentManager(), "CARICAMENTO_POPUP");
		}
		return this.mainView;
	}
	
	/**
	 * Every resume asks the host SuperActivity for the ranking and passes this fragment so the
	 * result can be delivered to it.
	 */
	@Override
	public void onResume() {
		((SuperActivity)getActivity()).chiamataClassifica(this);
		super.onResume();
	}

	private void init() {	
		this.pager = (ViewPager) this.mainView.findViewById(R.id.pager_classifica);
		this.globale = (TextView) this.mainView.findViewById(R.id.globale);
		// The field premi holds the view with id settimanale; it is the tab for page 1.
		this.premi = (TextView) this.mainView.findViewById(R.id.settimanale);
		this.posizione = (TextView) this.mainView.findViewById(R.id.posizione);
		this.nome = (TextView) this.mainView.findViewById(R.id.nome_utente);
		this.stelline = (TextView) this.mainView.findViewById(R.id.punteggio);
		this.avatar = (ImageView) this.mainView.findViewById(R.id.avatar);
		this.contenitorePosizione = (LinearLayout) this.mainView.findViewById(R.id.contenitore_posizione);
		this.condividi = (ImageView) this.mainView.findViewById(R.id.condividi);
		
		this.contenitoreCondivisione = (LinearLayout) this.mainView.findViewById(R.id.contenitore_condivsione);
		
		this.condividiDialog = new CondividiDialog();
		
		// The tab labels drive the pager directly: premi selects page 1 and globale selects page
		// 0.
		this.premi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(1);
			}
		});
		
		this.globale.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(0);
			}
		});			
	}
	
	private void initListener() {
		this.condividi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps are ignored while the previous dialog is still added. Otherwise the share
				// text is stored in Controllore before a new dialog is shown.
				if(!condividiDialog.isAdded() && !condividiDialog.isVisible()){
					condividiDialog = new CondividiDialog();
					
					Controllore.getInstance().setStringaDaCondividere(daCondividere);
					
					condividiDialog.show(getActivity().getSupportFragmentManager(), "CONDIVIDI_DIALOG");
				}
			}
		});
	}
	
	/**
	 * Receives the fetched ranking and updates views, so it must run on the main thread.
	 */
	public void aggiornaGrafica(final OggettoClassifica classifica){
		System.out.println("classifica: " + classifica.toString());
		
				// Only a visible popup is dismissed here; chiudiCaricamento also covers a popup
				// that is added but not yet visible.
				if (cp != null && cp.isVisible()) {
					cp.dismiss();
				}
				
		// Both lists must be non-null; empty lists still pass, and the pager adapter then sets its
		// own page count.
		if(classifica.getClassificaGlobale() != null && classifica.getClassificaSettimanale() != null){	
			this.globale.setVisibility(View.VISIBLE);
			this.premi.setVisibility(View.VISIBLE);
			
			// Default labels are set first, and the global label is replaced by "nomeGlobale" when
			// that value is non-empty.
			this.globale.setText("Classifica");
			this.premi.setText("Premi");
			
			if(!classifica.get("nomeGlobale").equalsIgnoreCase("")){
				this.globale.setText(classifica.get("nomeGlobale"));
			}
			
			this.nome.setText(classifica.get("nickname"));
			this.stelline.setText(classifica.get("stelline"));
			
			ImageLoader.getInstance().displayImage(classifica.get("avatar"), this.avatar, Controllore.options);
			
		
			// A new adapter is built on each call, so a repeated callback rebuilds the pages.
			this.pager.setAdapter(new ClassificaAdapter(getActivity(), classifica));
			
			// The initial state mirrors page 0: the global tab is highlighted and the global
			// position and share text are used.
			this.globale.setBackgroundColor(getResources().getColor(R.color.blu_testi));
			this.premi.setBackgroundColor(getResources().getColor(R.color.arancione_home));
			this.posizione.setText(classifica.get("posizione_globale"));
			this.daCondividere = classifica.get("social_globale");
			
			System.out.println("globale: " + classifica.get("posizione_globale"));
			
			// The header shows when the global position is non-empty, or when it is empty but the
			// weekly one is not. Example: global "" and weekly "12" show the header with an empty
			// position text.
			if(classifica.get("posizione_globale").equalsIgnoreCase("")){
				this.contenitorePosizione.setVisibility(View.GONE);
				this.contenitoreCondivisione.setVisibility(View.GONE);
				
					if(classifica.get("posizione_settimanale").equalsIgnoreCase("")){
						this.contenitorePosizione.setVisibility(View.GONE);
						this.contenitoreCondivisione.setVisibility(View.GONE);
					}else{
						this.contenitorePosizione.setVisibility(View.VISIBLE);
						this.contenitoreCondivisione.setVisibility(View.VISIBLE);
					}
				
			}else{
				this.contenitorePosizione.setVisibility(View.VISIBLE);
				this.contenitoreCondivisione.setVisibility(View.VISIBLE);
			}
			
			// An empty global list hides its tab, though page 0 still exists in the pager.
			if(classifica.getClassificaGlobale().size() > 0){
				globale.setVisibility(View.VISIBLE);
			}else{
				globale.setVisibility(View.GONE);
			}
			
			
			// Keeps the header in step with the page: it swaps tab colors, position text, share
			// text and visibility, then sends an analytics event.
			this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
				@Override
				public void onPageScrollStateChanged(int state) {
					
				}
			
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					
				}
			
				@Override
				public void onPageSelected(int position) {
					// Any page other than 0 is treated as the weekly page.
					if(position == 0){
						daCondividere = classifica.get("social_globale");
						globale.setBackgroundColor(getResources().getColor(R.color.blu_testi));
						premi.setBackgroundColor(getResources().getColor(R.color.arancione_home));
						posizione.setText(classifica.get("posizione_globale"));
						
						if(classifica.get("posizione_globale").equalsIgnoreCase("")){
								contenitorePosizione.setVisibility(View.GONE);
								contenitoreCondivisione.setVisibility(View.GONE);
						}else{
							contenitorePosizione.setVisibility(View.VISIBLE);
							contenitoreCondivisione.setVisibility(View.VISIBLE);
						}
						EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("ACCESSO AREA", "CLASSIFICA_GENERALE", null, null).build());
					}else{
						daCondividere = classifica.get("social_settimanale");
						globale.setBackgroundColor(getResources().getColor(R.color.arancione_home));
						premi.setBackgroundColor(getResources().getColor(R.color.blu_testi));
						posizione.setText(classifica.get("posizione_settimanale"));
						
						if(classifica.get("posizione_settimanale").equalsIgnoreCase("")){
							System.out.println("A");
							contenitorePosizione.setVisibility(View.GONE);
							contenitoreCondivisione.setVisibility(View.GONE);
						}else{
							System.out.println("");
							contenitorePosizione.setVisibility(View.VISIBLE);
							contenitoreCondivisione.setVisibility(View.VISIBLE);
						}
						EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("ACCESSO AREA", "CLASSIFICA_SETTIMANALE", null, null).build());
					}
				}
			});
		}else{
			// INVISIBLE rather than GONE keeps the space these views take in the layout.
			this.globale.setVisibility(View.INVISIBLE);
			this.premi.setVisibility(View.INVISIBLE);
			this.contenitorePosizione.setVisibility(View.INVISIBLE);
			this.contenitoreCondivisione.setVisibility(View.INVISIBLE);
			
			// The alert's OK button only dismisses it; the screen stays empty.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Attenzione");
			builder.setMessage("Non ci sono classifiche disponibili in questo momento!");
			builder.setPositiveButton(android.R.string.ok, null);
			builder.create().show();
		}
	}
	
	/**
	 * Lets the popup be closed from outside even before it becomes visible, since an added popup
	 * is also dismissed.
	 */
	public void chiudiCaricamento(){
		if (cp != null && (cp.isAdded() || cp.isVisible())) {
			cp.dismiss();
		}
	}
}
