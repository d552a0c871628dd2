/*
 * Shows a nickname and password login form and sends the typed values to the configured
 * "loginURL", along with the device manufacturer, model and OS release. The reply is parsed, and
 * an "OK" in its success field opens the tablet or phone home activity, chosen by the isTablet
 * boolean resource. The returned token is then stored in the private "SUPER_PREFERENCES" file and
 * the host activity is finished. Any other reply shows the server's message in a retry dialog, and
 * the back arrow clears the whole fragment back stack.
 */
package it.peldatra.deagostini.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import it.peldatra.deagostini.HomeSmartPhone;
import it.peldatra.deagostini.HomeTablet;
import it.peldatra.deagostini.R;
import it.peldatra.deagostini.oggetti.OggettoLogin;
import it.peldatra.deagostini.tools.AnyTextView;
import it.peldatra.deagostini.tools.Chiamate;
import it.peldatra.deagostini.tools.Controllore;
import it.peldatra.deagostini.tools.Parser;

import java.util.HashMap;

public class FragmentLoginConPassword extends Fragment{
	
	private View mainView = null;
	private EditText nickname = null;
	private EditText password = null;
	private ImageView indietro = null;
	private AnyTextView login = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false so the fragment manager, not the inflater, attaches the
		// view; init and initListener must run after this because they look up children of
		// mainView.
		mainView = inflater.inflate(R.layout.login_con_password, container,false);
		init();
		initListener();
		return mainView;
	}
	
	private void init(){
		nickname = (EditText) mainView.findViewById(R.id.nickname);
		password = (EditText) mainView.findViewById(R.id.password);
		login = (AnyTextView) mainView.findViewById(R.id.entra);
		indietro = (ImageView) mainView.findViewById(R.id.back);
	}
	
	private void initListener(){
		indietro.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The guard skips popping when the stack is empty; with a null name and
				// POP_BACK_STACK_INCLUSIVE every entry is popped, so the screen returns to the
				// state before the first addToBackStack.
				if(getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0){
					getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}
		});
		
		login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The fields are read at click time, so whatever is typed when the button is
				// pressed is sent, empty strings included.
				HashMap<String, String> mappa = new HashMap<String, String>();
				mappa.put("nickname", nickname.getText().toString());
				mappa.put("password", password.getText().toString());
				mappa.put("marca", android.os.Build.MANUFACTURER);
				mappa.put("modello", android.os.Build.MODEL);
				mappa.put("versioneOS", android.os.Build.VERSION.RELEASE);
				
				RequestParams request = new RequestParams(mappa);
				
				// The request is asynchronous, so the callbacks below run after this click handler
				// has already returned.
				Chiamate.post(Controllore.getInstance().getConfig().get("loginURL"), request, new AsyncHttpResponseHandler(){
					
					@Override
					public void onSuccess(String risposta) {
						// Any exception thrown while parsing or acting on the reply is caught
						// below and reported with the generic network error message.
						try{
							OggettoLogin obj = Parser.getInstance().parsaLogin(risposta);
							// The comparison ignores case, so "ok" or "Ok" also count as success.
							if(obj.get("success").equalsIgnoreCase("OK")){
								boolean isTablet = getResources().getBoolean(R.bool.isTablet);
								if(isTablet){
									startActivity(new Intent(getActivity(), HomeTablet.class));
								}
								else{
									startActivity(new Intent(getActivity(), HomeSmartPhone.class));
								}
								
								// commit() writes the token synchronously before the activity
								// finishes; other screens read it back under the key "token".
								getActivity().getSharedPreferences("SUPER_PREFERENCES", Context.MODE_PRIVATE).edit().putString("token", obj.get("token")).commit();
								
								getActivity().finish();
							}
							else{
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setMessage(obj.get("message"));
								// The listener is empty, so the button only closes the dialog; the
								// user retries by pressing the login button again.
								builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
									}
								});
								builder.create().show();
							}
						}
						catch(Exception e){
							e.printStackTrace();
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage("Si sono verificati degli errori di rete.");
							builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							});
							builder.create().show();
						}
					}
					
					@Override
					public void onFailure(Throwable errore, String messaggio) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage("Si sono verificati degli errori di rete.");
						builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						});
						builder.create().show();
					}
				});
				
			}
		});
	}

}
