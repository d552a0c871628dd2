/*
 * Second registration screen: it inflates its layout, fills the avatar, nickname, birth date and
 * user state from the status held by the Controllore singleton, and wires two buttons. The forward
 * button pushes DatiPersonaliSmartphoneTre onto the back stack, and the close button leaves the
 * whole flow by clearing the back stack.
 */
package it.peldatra.deagostini.fragment.smartphone.registrazione;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.peldatra.deagostini.R;
import it.peldatra.deagostini.oggetti.OggettoStatus;
import it.peldatra.deagostini.tools.AnyEditTextView;
import it.peldatra.deagostini.tools.AnyTextView;
import it.peldatra.deagostini.tools.Controllore;

public class DatiPersonaliSmartphoneDue extends Fragment {
	private View mainView = null;
	private AnyEditTextView nickname = null;
	private AnyEditTextView data = null;
	private AnyTextView statusUtente = null;

	private ImageView entra = null;
	private ImageView avatar = null;
	private ImageView chiudi = null;
	int pos = 0;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.dati_personali_due_smartphone, container, false);
		init();
		initListener();

		return mainView;
	}

	private void init() {
		nickname = (AnyEditTextView) mainView.findViewById(R.id.nickname);
		data = (AnyEditTextView) mainView.findViewById(R.id.data);
		statusUtente = (AnyTextView) mainView.findViewById(R.id.status_utente);
		entra = (ImageView) mainView.findViewById(R.id.avanti);
		avatar = (ImageView) mainView.findViewById(R.id.avatar);
		chiudi = (ImageView) mainView.findViewById(R.id.image_close);
		// If no status is loaded, the fields keep their layout defaults. The avatar is fetched by
		// the shared ImageLoader, which displays it asynchronously.
		OggettoStatus status = Controllore.getInstance().getStatus();
		if(status != null){
			ImageLoader.getInstance().displayImage(status.get("avatar"), avatar);
			statusUtente.setText(" " + Controllore.getInstance().statoUtente);
			nickname.setText(status.get("nickname"));
			data.setText(status.get("dataNascita"));
		}
	}

	private void initListener() {
		
		chiudi.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passing null with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, so the
				// user leaves all pushed screens, not just this one.
				getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				
			}
		});
		
		entra.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The transaction is added to the back stack so back returns here. The four
				// animations are enter, exit, pop-enter and pop-exit, so the return slides the
				// other way.
				getActivity()
				.getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out,	R.anim.slide_right_in, R.anim.slide_right_out)
				.addToBackStack(null)
				.replace(R.id.contenitore_fragment_principale,
						new DatiPersonaliSmartphoneTre(), "").commit();
				
			}
		});
	}
}
