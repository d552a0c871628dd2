/*
 * Shows small images for the current and next programme, plus the next one's hour, taken from the
 * OggettoHome kept in the Controllore singleton. aggiornaGrafica stores its argument in
 * Controllore before drawing, so a recreated view redraws from that stored object, and the tap
 * handlers read the programme list from the same place. Tapping either image sets that programme
 * as Controllore's current programme and opens FragmentTVDettaglioTablet in the main container.
 */
package it.peldatra.deagostini.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.peldatra.deagostini.R;
import it.peldatra.deagostini.oggetti.OggettoHome;
import it.peldatra.deagostini.tools.Controllore;

public class FragmentHomeSecondario extends Fragment{

	private View mainView = null;
	private ImageView immagineCorrente = null;
	private ImageView immagineProssima = null;
	private TextView ora = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.home_secondaria, container,false);
		
		init();
		initListener();
		
		// Skipped when no data has arrived yet, leaving the layout's default images and text.
		if(Controllore.getInstance().getOggettoHome()!=null){
			aggiornaGrafica(Controllore.getInstance().getOggettoHome());
		}
		
		return mainView;
	}

	private void init() {
		immagineCorrente = (ImageView) mainView.findViewById(R.id.immagine_corrente_piccola);
		immagineProssima = (ImageView) mainView.findViewById(R.id.immagine_prossima_piccola);
		ora = (TextView) mainView.findViewById(R.id.ora_a_seguire);
	}

	private void initListener() {
		immagineCorrente.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The first programme is the one shown in immagineCorrente; the transaction is
				// added to the back stack, so Back returns here.
				Controllore.getInstance().setProgramma(Controllore.getInstance().getOggettoHome().getListaProgram().getFirst());
				getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.contenitore_fragment_principale, new FragmentTVDettaglioTablet()).commit();
			}
		});
		
		immagineProssima.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// getLast() is the entry that aggiornaGrafica draws from index 1 when the list
				// holds exactly two programmes.
				Controllore.getInstance().setProgramma(Controllore.getInstance().getOggettoHome().getListaProgram().getLast());
				getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.contenitore_fragment_principale, new FragmentTVDettaglioTablet()).commit();
			}
		});
		
	}
	

	/**
	 * The list needs at least two entries, since index 0 gives the current image and index 1 gives
	 * both the next image and the "hour" text. It must also run after onCreateView, because the
	 * views are null until init.
	 */
	public void aggiornaGrafica(OggettoHome obj) {
		Controllore.getInstance().setOggettoHome(obj);
		ImageLoader.getInstance().displayImage( obj.getListaProgram().getFirst().getProgrammaAssociato().get("immaginePiccola"), immagineCorrente,Controllore.options);
		ImageLoader.getInstance().displayImage(  obj.getListaProgram().get(1).getProgrammaAssociato().get("immaginePiccola"), immagineProssima,Controllore.options);
		ora.setText( obj.getListaProgram().get(1).get("hour"));
	}

}
