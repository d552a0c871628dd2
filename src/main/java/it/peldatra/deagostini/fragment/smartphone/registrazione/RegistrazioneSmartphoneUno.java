/*
 * Second registration step: it collects a nickname, a birth date and an avatar, stores them in the
 * shared registration map held by the Controllore singleton, and then replaces itself with
 * RegistrazioneSmartphoneDue on the back stack. The birth date comes from the static nested
 * DatePickerFragment, which writes into the static fields data and dataDiNascita; the "avanti"
 * click handler reads them later. The avatar list is fetched asynchronously when the view is
 * created. The arrow buttons move the shared index pos through that list, and the handlers do
 * nothing until Controllore reports the avatars as loaded. onCreateView must call init before
 * initListener, because the listeners are attached to the views that init looks up.
 */
package it.peldatra.deagostini.fragment.smartphone.registrazione;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.peldatra.deagostini.R;
import it.peldatra.deagostini.oggetti.OggettoRegistrazione;
import it.peldatra.deagostini.tools.AnyEditTextView;
import it.peldatra.deagostini.tools.Chiamate;
import it.peldatra.deagostini.tools.Controllore;
import it.peldatra.deagostini.tools.Parser;

import java.util.Calendar;

public class RegistrazioneSmartphoneUno extends Fragment {

	// dichiaro gli oggetti
	public static AnyEditTextView data = null;
	/**
	 * Birth date in year-month-day form without zero padding, e.g. "2005-3-7", written by
	 * DatePickerFragment.onDateSet and read when "avanti" is tapped; it is static so the static
	 * nested dialog class can reach it.
	 */
	public static String dataDiNascita="";
	private View mainView = null;
	private AnyEditTextView nickname = null;
	private ImageView entra = null;
	private ImageView destra = null;
	private ImageView sinistra = null;
	private ImageView avatar = null;
	private ImageView chiudi = null;
	
	/**
	 * A new dialog instance is made each time the view is created; the isAdded/isVisible checks in
	 * the focus and touch listeners keep it from being shown again while it is already up.
	 */
	private DialogFragment dataFragment = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.registrazione_uno_smartphone, container, false);

		// lancio l'analytics
		EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("ACCESSO AREA","REGISTRAZIONE STEP 0",null,null).build());
		dataFragment = new DatePickerFragment();
		// faccio partire la chiamata per l'avatar
		chiamataAvatar();
		// inizializzo il fragment
		init();
		initListener();
		// A non-empty stored nickname means this screen or the login choice already filled the
		// registration map, so that nickname and the saved avatar position take priority over the
		// login name saved in preferences; the previous step creates the registration object
		// before opening this screen.
		if(Controllore.getInstance().getRegistrazione().get("nickname") !=null && !Controllore.getInstance().getRegistrazione().get("nickname").equalsIgnoreCase(""))
		{
			nickname.setText(Controllore.getInstance().getRegistrazione().get("nickname"));
			// pos is restored after chiamataAvatar has only started the request, and the response
			// is delivered on a later callback, so onSuccess displays this restored index rather
			// than 0.
			pos = Controllore.getInstance().getPosizioneAvatar();
		}
		else
		{
			// Falls back to the "user" preference, or an empty field when none is saved.
			nickname.setText(getActivity().getSharedPreferences("SUPER_PREFERENCES", Context.MODE_PRIVATE).getString("user", ""));
		}
		return mainView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The static field would otherwise keep this view, and its activity, after the screen is
		// gone; onCreateView sets it again.
		data = null;
	}

	/**
	 * Fetches the avatar list from the configured "avatars" URL. Once parsed, it shows the avatar
	 * at the current pos. Parsing or display errors leave the avatar image empty and are shown
	 * as a network error.
	 */
	private void chiamataAvatar() {
		Chiamate.post(Controllore.getInstance().getConfig().get("avatars"), new RequestParams(),
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String response) {
						try {
							Parser.getInstance().parsaAvatar(response);
							aggiornaAvatar(pos);
						} catch (Exception e) {
							e.printStackTrace();
							// The response can arrive after the fragment has been detached, when
							// getActivity() returns null and a dialog cannot be built.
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
		// Rebinds the static field to this view on every onCreateView, so the date dialog always
		// writes into the current screen.
		data = (AnyEditTextView) mainView.findViewById(R.id.data);
		entra = (ImageView) mainView.findViewById(R.id.avanti);
		destra = (ImageView) mainView.findViewById(R.id.destra);
		sinistra = (ImageView) mainView.findViewById(R.id.sinistra);
		avatar = (ImageView) mainView.findViewById(R.id.avatar);
		
		chiudi = (ImageView) mainView.findViewById(R.id.image_close);

		TextView header = (TextView) mainView.findViewById(R.id.header_registrazione);
		header.setText("REGISTRAZIONE");
				
	}

	private void initListener() {
		
		chiudi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, leaving
				// the whole registration flow at once.
				getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		});
		
		data.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
				if (!dataFragment.isAdded() && !dataFragment.isVisible())
					dataFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
				}
			}
		});
		
		// Touch as well as focus opens the picker, so a tap on a field that already has focus
		// still shows the dialog.
		data.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
				if (!dataFragment.isAdded() && !dataFragment.isVisible())
					dataFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
				}
				// Returning false lets the field also handle the touch as usual, including taking
				// focus.
				return false;
			}
		});
		
		entra.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only emptiness is checked; the field is normally filled by the date dialog, so
				// its format is not validated here.
				if (data.getText().length()==0) {
					data.setError("La data di nascita non è in un formato corretto.");
					return;
				}
				
				// Accepted nickname lengths are 3 to 15 characters inclusive: "ab" fails here,
				// "abc" passes both checks, and a 16-character name fails the next one.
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
				// Stored in year-month-day order, not the day-month-year order shown in the field.
				Controllore.getInstance().getRegistrazione().put("dataNascita", dataDiNascita);
				// Until the avatars request has returned a list (or when it failed) the avatar is
				// left as it was.
				if (Controllore.getInstance().avatarCaricati())
					Controllore.getInstance().getRegistrazione().put("avatar", 
						Controllore.getInstance().getListaAvatar().get(pos).get("id"));

				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction(); 
				transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out);
				// Adding to the back stack lets Back return to this step with its fields rebuilt
				// from the registration map.
				transaction.addToBackStack(null);
				transaction.replace(R.id.contenitore_fragment_principale, new RegistrazioneSmartphoneDue(), "");
				transaction.commit();
			}
		});
		
		sinistra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Clamped at the first avatar rather than wrapping around; nothing moves until the
            	// avatar list has arrived.
            	if(!Controllore.getInstance().avatarCaricati())
            		return;
            	pos--;
            	if(pos<0)
            		pos=0;
            	
            	aggiornaAvatar(pos);
            }
        });

		destra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(!Controllore.getInstance().avatarCaricati())
            		return;
            	pos++;
            	// Clamped at the last avatar.
            	if(pos==Controllore.getInstance().getListaAvatar().size())
            		pos=Controllore.getInstance().getListaAvatar().size()-1;
            	
            	aggiornaAvatar(pos);
            }
        });
	}
	
	/**
	 * Index of the shown avatar in Controllore's avatar list; it is shared by the arrow handlers,
	 * the network callback and the "avanti" handler.
	 */
	int pos=0;
	
	/**
	 * Shows the "immagine_grande" image of the avatar at the given index with the shared display
	 * options; the index must lie within the loaded list.
	 */
	private void aggiornaAvatar(int pos) {
		ImageLoader.getInstance().displayImage(Controllore.getInstance().getListaAvatar().get(pos).get("immagine_grande"), avatar, Controllore.options);
		
	}
	
	/**
	 * It is static, so the FragmentManager can recreate it without an outer instance, and it
	 * reaches the screen only through the static data and dataDiNascita fields.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The picker opens on today's date.
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
			dialog.setTitle("Data di nascita");

			return dialog;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Calendar months are zero-based, so 1 is added: picking 7 March 2005 gives month 2,
			// the display "7-3-2005" and the stored value "2005-3-7".
			data.setText(day + "-" + (month+1) + "-" + year);
			
			dataDiNascita = year+"-"+(month+1)+"-"+day;
		}
	}
}
