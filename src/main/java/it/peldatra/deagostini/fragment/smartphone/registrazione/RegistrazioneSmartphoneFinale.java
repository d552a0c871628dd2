/*
 * The last registration screen: it tracks the step-4 view, lets close clear the back stack, and
 * lets the finish button (view id entra) clear the stack and then trigger SuperActivity's status
 * and push-toggle calls.
 */
package it.peldatra.deagostini.fragment.smartphone.registrazione;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import it.peldatra.deagostini.R;
import it.peldatra.deagostini.SuperActivity;

public class RegistrazioneSmartphoneFinale extends Fragment{
	private View mainView=null;
	private ImageView chiudi=null,fine=null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView=inflater.inflate(R.layout.registazione_finale_smartphone, container, false);
		init();
		initListener();
		
		EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("ACCESSO AREA", "REGISTRAZIONE STEP 4", null, null).build());
		return mainView;
	}
	
	private void init(){
		fine=(ImageView)mainView.findViewById(R.id.entra);
		chiudi=(ImageView)mainView.findViewById(R.id.image_close);
	}
	
	private void initListener(){
		chiudi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Removes every back-stack entry, leaving the registration flow without running
				// the status calls.
				getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		});
		
		fine.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The immediate pop runs before the status calls, so the activity sees an empty
				// stack when they start; the activity is taken first, as the pop detaches this
				// fragment.
				SuperActivity activity = (SuperActivity) getActivity();
				// With no entries on the stack the pop is skipped and only the two activity calls
				// run.
				if(getActivity().getSupportFragmentManager().getBackStackEntryCount()>0)
					getActivity().getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				
				activity.chiamataStatus();
				activity.chiamataTogglePush();
			}
		});
	}
}
