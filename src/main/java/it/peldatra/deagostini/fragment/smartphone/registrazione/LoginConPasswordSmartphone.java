/*
 * A login screen that takes a nickname and password and posts them to the configured loginURL,
 * together with the device maker, model and OS release. Parser turns the reply into an
 * OggettoLogin. If success is OK, the token is saved to shared preferences and SuperActivity's
 * status and push-toggle calls run. Otherwise the server's message is shown and a failure event is
 * tracked. A reset-password link opens ResettaPasswordDialog.
 */
package it.peldatra.deagostini.fragment.smartphone.registrazione;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import it.peldatra.deagostini.R;
import it.peldatra.deagostini.SuperActivity;
import it.peldatra.deagostini.fragment.dialog.ResettaPasswordDialog;
import it.peldatra.deagostini.oggetti.OggettoLogin;
import it.peldatra.deagostini.tools.AnyEditTextView;
import it.peldatra.deagostini.tools.AnyTextView;
import it.peldatra.deagostini.tools.Chiamate;
import it.peldatra.deagostini.tools.Controllore;
import it.peldatra.deagostini.tools.Parser;

import java.util.HashMap;

public class LoginConPasswordSmartphone extends Fragment {
	private View mainView=null;
	private AnyEditTextView nickname=null,password=null;
	private AnyTextView resettaPassword=null;
	/**
	 * Created in init so that the first click's isAdded check has an object to test; each show
	 * then replaces it with a fresh instance.
	 */
	private ResettaPasswordDialog resPassDialog=null;
	private ImageView login=null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView=inflater.inflate(R.layout.login_con_password, container, false);
		
		init();
		initListener();
		
		return mainView;
	}
	
	private void init(){
		nickname=(AnyEditTextView)mainView.findViewById(R.id.nickname);
		password=(AnyEditTextView)mainView.findViewById(R.id.password);
		login=(ImageView)mainView.findViewById(R.id.entra);
		resettaPassword=(AnyTextView)mainView.findViewById(R.id.resetta_password);
		
		resPassDialog=new ResettaPasswordDialog();
	}
	
	private void initListener(){
		resettaPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The guard stops a second dialog from being stacked while one is already showing,
				// and a new instance is made each time instead of showing the old one again.
				if(!resPassDialog.isAdded() && !resPassDialog.isVisible()){
					resPassDialog=new ResettaPasswordDialog();
					resPassDialog.show(getActivity().getSupportFragmentManager(), "RESETTA_PASSWORD_DIALOG");
				}
			}
		});
		
		login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HashMap<String, String> mappa=new HashMap<>();
				// The fields are read when the button is clicked, with no local check, so empty
				// strings are sent as they are.
				mappa.put("nickname", nickname.getText().toString());
				mappa.put("password", password.getText().toString());
				// The device details come from android.os.Build constants, so they are the same
				// for every login on a given device.
				mappa.put("marca", android.os.Build.MANUFACTURER);
				mappa.put("modello", android.os.Build.MODEL);
				mappa.put("versioneOS", android.os.Build.VERSION.RELEASE);
				RequestParams request=new RequestParams(mappa);
				
				Chiamate.post(Controllore.getInstance().getConfig().get("loginURL"), request, new AsyncHttpResponseHandler(){
					@Override
					public void onSuccess(String risposta) {
						try {
							OggettoLogin obj=Parser.getInstance().parsaLogin(risposta);
							if(obj.get("success").equalsIgnoreCase("OK")){
								
								EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("LOGIN", "LOGIN OK", null, null).build());
								
								// commit() writes synchronously, so the token is stored before
								// chiamataStatus starts.
								getActivity().getSharedPreferences("SUPER_PREFERENCES", Context.MODE_PRIVATE).edit().putString("token", obj.get("token")).commit();
								((SuperActivity)getActivity()).chiamataStatus();
								((SuperActivity)getActivity()).chiamataTogglePush();
							}else{
								
								Builder builder=new Builder(getActivity());
								builder.setMessage(obj.get("message"));
								// The listener is empty, so the button only dismisses the dialog.
								builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
									}
								});
								builder.create().show();
								
								EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("LOGIN", "LOGIN FAIL", null, null).build());
								
							}
						} catch (Exception e) {
							// Parse failures land here too, so a malformed reply is shown as a
							// network error.
							e.printStackTrace();
							if(getActivity()!=null){
								Builder builder=new Builder(getActivity());
								builder.setMessage("Si sono verificati degli errori di rete!");
								builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
									}
								});
								builder.create().show();
							}
						}
					}
					@Override
					public void onFailure(Throwable errore, String messaggio) {
						// Once the fragment is detached, getActivity() is null and building the
						// dialog throws; the empty catch drops that silently.
						try {
							Builder builder=new Builder(getActivity());
							builder.setMessage("Si sono verificati degli errori di rete!");
							builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							});
							builder.create().show();
						} catch (Exception e) {
							
						}
							
						
					}
				});
			}
		});
	}

}
