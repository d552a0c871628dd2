/*
 * A registration screen that shows the parent's name, surname and email, prefilled from the status
 * object held by the Controllore singleton, together with the user's state. onCreateView inflates
 * the layout, then init looks up the views and fills them, and initListener wires the buttons;
 * init has to run first because the listeners use the fields it sets. Close clears the whole back
 * stack, and continue slides on to DatiPersonaliSmartphoneDue.
 */
package it.peldatra.deagostini.fragment.smartphone.registrazione;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.peldatra.deagostini.R;
import it.peldatra.deagostini.oggetti.OggettoStatus;
import it.peldatra.deagostini.tools.AnyEditTextView;
import it.peldatra.deagostini.tools.AnyTextView;
import it.peldatra.deagostini.tools.Controllore;

public class DatiPersonaliSmartphoneUno  extends Fragment{
	private View mainView=null;
	private ImageView continua=null, chiudi=null;
	private AnyEditTextView nome=null,cognome=null,mail=null;
	private AnyTextView statusUtente=null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		mainView=inflater.inflate(R.layout.dati_personali_uno_smartphone, container, false);
		init();
		initListener();
		return mainView;
	}
	
	private void init(){
		continua=(ImageView)mainView.findViewById(R.id.continua);
		chiudi=(ImageView)mainView.findViewById(R.id.image_close);
		nome=(AnyEditTextView)mainView.findViewById(R.id.nome_genitore);
		cognome=(AnyEditTextView)mainView.findViewById(R.id.cognome_genitore);
		mail=(AnyEditTextView)mainView.findViewById(R.id.mail_genitore);
		statusUtente=(AnyTextView)mainView.findViewById(R.id.status_utente);
		
		// With no status the three fields keep whatever text the layout gives them, and the state
		// label is not written either.
		OggettoStatus status=Controllore.getInstance().getStatus();
		if(status!=null){
			nome.setText(status.get("nomeGenitore"));
			cognome.setText(status.get("cognomeGenitore"));
			mail.setText(status.get("mailGenitore"));
			// The state comes straight from the controller's statoUtente field, not from status,
			// but it is only written when status exists.
			statusUtente.setText(" "+Controllore.getInstance().statoUtente);
		}
		
	}
	
	private void initListener(){
		chiudi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Popping with a null name and INCLUSIVE removes every back-stack entry, so the
				// user returns to the screen shown before the first added transaction.
				getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		});
		
		continua.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The four animations are enter and exit going forward, then enter and exit when
				// back pops this entry; addToBackStack is what lets back return to this screen.
				getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_left_in,R.anim.slide_left_out,R.anim.slide_right_in,R.anim.slide_right_out).addToBackStack(null).replace(R.id.contenitore_fragment_principale, new DatiPersonaliSmartphoneDue()).commit();
			}
		});
	}
}
