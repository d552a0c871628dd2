/*
 * Signs the user in with nickname and password. Tapping the entra image posts both fields plus the
 * device maker, model and OS release to the configured loginURL. The Parser singleton turns the
 * reply into an OggettoLogin. On success it logs an analytics event, opens the home activity for
 * the device type, toggles push through the host SuperActivity, saves the token and finishes the
 * activity; otherwise it shows the server's message. Network failures and exceptions while
 * handling the reply both show the same network error alert.
 */
package it.peldatra.deagostini.fragment.registrazione;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import it.peldatra.deagostini.HomeSmartPhone;
import it.peldatra.deagostini.HomeTablet;
import it.peldatra.deagostini.R;
import it.peldatra.deagostini.SuperActivity;
import it.peldatra.deagostini.oggetti.OggettoLogin;
import it.peldatra.deagostini.tools.AnyEditTextView;
import it.peldatra.deagostini.tools.Chiamate;
import it.peldatra.deagostini.tools.Controllore;
import it.peldatra.deagostini.tools.Parser;

import java.util.HashMap;

@SuppressWarnings("deprecation")
public class LoginConPasswordTablet extends Fragment
{

	private View mainView = null;
	
	private AnyEditTextView nickname = null;
	private AnyEditTextView password = null;
	private ImageView login = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mainView = inflater.inflate(R.layout.login_con_password, container, false);

		init();
		initListener();

		return mainView;
	}

	private void init()
	{
		nickname = (AnyEditTextView) mainView.findViewById(R.id.nickname);
		password = (AnyEditTextView) mainView.findViewById(R.id.password);
		login = (ImageView) mainView.findViewById(R.id.entra);
	}

	private void initListener()
	{
		
		login.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Fields are sent as typed, with no length or empty check, so an empty nickname
				// still makes a request.
				HashMap<String, String> mappa = new HashMap<String, String>();
				mappa.put("nickname", nickname.getText().toString());
				mappa.put("password", password.getText().toString());
				
				mappa.put("marca", android.os.Build.MANUFACTURER);
				mappa.put("modello", android.os.Build.MODEL);
				mappa.put("versioneOS", android.os.Build.VERSION.RELEASE);
				
				RequestParams request = new RequestParams(mappa);
				Chiamate.post(Controllore.getInstance().getConfig().get("loginURL"), request, new AsyncHttpResponseHandler()
				{
					
					@Override
					public void onSuccess(String response)
					{
						
						try
						{
							
							OggettoLogin obj = Parser.getInstance().parsaLogin(response);
							
							// The comparison ignores case, so ok or Ok counts as OK; any other
							// value takes the else branch.
							if(obj.get("success").equalsIgnoreCase("OK"))
							{
								
								// The isTablet boolean resource picks HomeTablet or
								// HomeSmartPhone, so this fragment serves both kinds of device.
								boolean isTablet = getResources().getBoolean(R.bool.isTablet);
								
								EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("LOGIN", "LOGIN OK", null, null).build());
								if(isTablet)
                                    startActivity(new Intent(getActivity(), HomeTablet.class));
								else
                                    startActivity(new Intent(getActivity(), HomeSmartPhone.class));
								
								((SuperActivity)getActivity()).chiamataTogglePush();
								// The token is saved before finish(), and commit() writes it
								// synchronously, so it is stored by the time the activity closes.
								getActivity().getSharedPreferences("SUPER_PREFERENCES", Context.MODE_PRIVATE).edit().putString("token", obj.get("token")).commit();
								
								getActivity().finish();
								
							}
							else
							{
								
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setMessage(obj.get("message"));
								// The empty listener only lets the button close the alert, leaving
								// the fields as typed so the user can try again.
								builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which) {}
								});
								builder.create().show();
								
								EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("LOGIN", "LOGIN FAIL", null, null).build());
								
							}
							
						}
						catch (Exception e)
						{
							// Any exception from parsing or from the success branch lands here, so
							// a malformed reply looks to the user like a network error.
							e.printStackTrace();
							
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage("Si sono verificati degli errori di rete.");
							builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which) {}
							});
							builder.create().show();
							
						}
						
					}
					
					@Override
					public void onFailure(Throwable error, String content)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage("Si sono verificati degli errori di rete.");
						builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						});
						builder.create().show();
					}
				});
			}
		});
		
	}


}
