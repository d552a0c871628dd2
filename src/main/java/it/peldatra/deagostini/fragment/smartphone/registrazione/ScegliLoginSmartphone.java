/*
 * A screen for choosing a nickname and an avatar, which works in two modes set through
 * setRegistrazioneInApp. In registration mode it prefills the nickname from preferences, hides the
 * "already registered" link, and continues to RegistrazioneSmartphoneDue. Otherwise it continues
 * to EntraRegistratiFragement and offers a link to the password login. Either way, the nickname,
 * the avatar id (once loaded) and the avatar index are saved in Controllore, and
 * RegistrazioneSmartphoneUno reads that index back. The host activity is adjusted on creation: the
 * phone home disables its menu and hides its bar, and the tablet home hides the link and locks its
 * buttons.
 */
package it.peldatra.deagostini.fragment.smartphone.registrazione;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.peldatra.deagostini.HomeSmartPhone;
import it.peldatra.deagostini.HomeTablet;
import it.peldatra.deagostini.R;
import it.peldatra.deagostini.oggetti.OggettoRegistrazione;
import it.peldatra.deagostini.tools.AnyEditTextView;
import it.peldatra.deagostini.tools.Chiamate;
import it.peldatra.deagostini.tools.Controllore;
import it.peldatra.deagostini.tools.Parser;

public class ScegliLoginSmartphone extends Fragment {

	// dichiaro gli oggetti
	private View mainView = null;
	private AnyEditTextView nickname = null;
	private ImageView entra = null;
	private ImageView destra = null;
	private ImageView sinistra = null;
	private ImageView avatar = null;
	
	/**
	 * This row leads to the password login; it is hidden in registration mode and always on the
	 * tablet host.
	 */
	private RelativeLayout giaRegistrato = null;
	// booleana per verificare se si sta effettuando la registrazione
	private boolean registrazioneInApp=false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.scegli_login_smartphone, container, false);

		// lancio l'analytics
		EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("ACCESSO AREA","REGISTRAZIONE STEP 0",null,null).build());
		// faccio partire la chiamata per l'avatar
		chiamataAvatar();
		// inizializzo il fragment
		init();
		initListener();
		// The instanceof checks let the same fragment adapt to either host activity; any other
		// host gets no adjustment.
		if(getActivity() instanceof HomeSmartPhone)
		{
			((HomeSmartPhone) getActivity()).abilitaMenu(false);
			((HomeSmartPhone) getActivity()).nascondiBarra(true);
		}
		else if(getActivity() instanceof HomeTablet)
		{
			// This runs after init, so the link stays hidden on the tablet whatever the mode.
			giaRegistrato.setVisibility(View.GONE);
			((HomeTablet) getActivity()).bloccaPulsanti();
		}
		return mainView;
	}

	private void chiamataAvatar() {
		// This is the same asynchronous avatar request as in the registration step; its callback
		// displays the avatar at pos, which is still 0 here unless the arrows moved it first.
		Chiamate.post(Controllore.getInstance().getConfig().get("avatars"), new RequestParams(),
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						try {
							Parser.getInstance().parsaAvatar(response);
							aggiornaAvatar(pos);
						} catch (Exception e) {
							e.printStackTrace();
							// getActivity() is null when the response arrives after the fragment
							// has been detached.
							if (getActivity() != null) {
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setMessage("Si sono verificati degli errori di rete!");
								builder.setPositiveButton("Riprova", null);
								builder.create().show();
							}
						}
					}
				});
	}

	private void init() {
		nickname = (AnyEditTextView) mainView.findViewById(R.id.nickname);
		entra = (ImageView) mainView.findViewById(R.id.avanti);
		destra = (ImageView) mainView.findViewById(R.id.destra);
		sinistra = (ImageView) mainView.findViewById(R.id.sinistra);
		avatar = (ImageView) mainView.findViewById(R.id.avatar);
		
		giaRegistrato = (RelativeLayout) mainView.findViewById(R.id.gia_registrato_layout);
		
		// se sono nella registrazione recupero i dati inseriti
		if(registrazioneInApp)
		{
			// The mode is read once here, so setRegistrazioneInApp must be called before the view
			// is created for the prefill and hiding to take effect.
			nickname.setText(getActivity().getSharedPreferences("SUPER_PREFERENCES", Context.MODE_PRIVATE).getString("user", ""));
			// nascondo il pulsante "gia registrato"
			giaRegistrato.setVisibility(View.GONE);
			
			TextView header = (TextView) mainView.findViewById(R.id.header_registrazione);
			header.setText("REGISTRAZIONE");
		}
	}

	private void initListener() {
		// tap per muoversi al fragment con la login con password
		giaRegistrato.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The transaction is added to the back stack, so Back returns to this choice.
				getActivity().getSupportFragmentManager().beginTransaction()
				 .setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out)
				 .addToBackStack(null)
				 .replace(R.id.contenitore_fragment_principale, new LoginConPasswordSmartphone(), "")
				 .commit();				
			}
		});
		
		entra.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// durante la registrazione si passa al secondo step della registrazione
				if(registrazioneInApp)
				{
					// Both branches apply the same 3 to 15 character rule before saving anything.
					if (nickname.getText().toString().length()<3) {
						nickname.setError("Il nickname non può essere lungo meno di 3 caratteri.");
						return;
					}
					
					if (nickname.getText().toString().length()>15) {
						nickname.setError("Il nickname non può essere più lungo di 15 caratteri.");
						return;
					}
					
					if (Controllore.getInstance().getRegistrazione() == null)
						Controllore.getInstance().setRegistrazione(new OggettoRegistrazione());

					 
					Controllore.getInstance().getRegistrazione().put("nickname", nickname.getText().toString());
					// The index is saved so that RegistrazioneSmartphoneUno can restore the same
					// avatar when it finds the nickname already stored.
					Controllore.getInstance().setPosizioneAvatar(pos);
					// Until the avatars request has returned a list (or when it failed) the avatar is
					// left as it was.
					if (Controllore.getInstance().avatarCaricati())
						Controllore.getInstance().getRegistrazione().put("avatar", 
							Controllore.getInstance().getListaAvatar().get(pos).get("id"));
					
					FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction(); 
					transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out);
					transaction.addToBackStack(null);
					transaction.replace(R.id.contenitore_fragment_principale, new RegistrazioneSmartphoneDue(), "");
					transaction.commit();
				}
				else
				{
					// The mode is read at click time, so a change made after creation still picks
					// the branch here.
					if (nickname.getText().toString().length()<3) {
						nickname.setError("Il nickname non può essere lungo meno di 3 caratteri.");
						return;
					}
					
					if (nickname.getText().toString().length()>15) {
						nickname.setError("Il nickname non può essere più lungo di 15 caratteri.");
						return;
					}
					
					if (Controllore.getInstance().getRegistrazione() == null)
						Controllore.getInstance().setRegistrazione(new OggettoRegistrazione());

					 
					Controllore.getInstance().getRegistrazione().put("nickname", nickname.getText().toString());
					Controllore.getInstance().setPosizioneAvatar(pos);
					if (Controllore.getInstance().avatarCaricati())
						Controllore.getInstance().getRegistrazione().put("avatar", 
							Controllore.getInstance().getListaAvatar().get(pos).get("id"));

					FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction(); 
					transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out);
					transaction.addToBackStack(null);
					// Outside registration mode, the flow continues to EntraRegistratiFragement
					// instead of the second registration step.
					transaction.replace(R.id.contenitore_fragment_principale, new EntraRegistratiFragement(), "");
					transaction.commit();
				}
			}
		});
		
		sinistra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(!Controllore.getInstance().avatarCaricati())
            		return;
            	// The index is clamped at the first avatar: from 0 it stays 0, with no
            	// wrap-around.
            	pos--;
            	if(pos<0)
            		pos=0;
            	
            	aggiornaAvatar(pos);
            }
        });

		destra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Nothing moves until the avatar list has arrived; then clamped at the last avatar.
            	if(!Controllore.getInstance().avatarCaricati())
            		return;
            	pos++;
            	// With 5 avatars, pos 4 becomes 5 and is pulled back to 4.
            	if(pos==Controllore.getInstance().getListaAvatar().size())
            		pos=Controllore.getInstance().getListaAvatar().size()-1;
            	
            	aggiornaAvatar(pos);
            }
        });
	}
	
	/**
	 * Index of the avatar shown in Controllore's list; it is shared by the arrows, the network
	 * callback and the "entra" handler, which saves it.
	 */
	int pos=0;
	
	private void aggiornaAvatar(int pos) {
		// Displays the large image of the avatar at the given index; the index must be valid for
		// the loaded list.
		ImageLoader.getInstance().displayImage(Controllore.getInstance().getListaAvatar().get(pos).get("immagine_grande"), avatar, Controllore.options);
		
	}
	
	/**
	 * The value is read both in init, where it must be set before onCreateView, and again on each
	 * "entra" click; it defaults to false.
	 */
	public void setRegistrazioneInApp(boolean registrazioneInApp)
	{
		this.registrazioneInApp = registrazioneInApp;
	}
}
