/*
 * Offers the tablet entry screen with three choices. Back pops the fragment back stack, and
 * register replaces the main container with RegistrazioneTabletUno. Enter performs a temporary
 * login: it posts the nickname and avatar from Controllore's registration data to the configured
 * loginURLTemp. The XML reply is parsed into obj and its message is shown in an alert. Confirming
 * that alert when success is OK opens the home activity for the device type, toggles push via
 * SuperActivity, finishes the activity and stores the returned token.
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
import it.peldatra.deagostini.tools.Chiamate;
import it.peldatra.deagostini.tools.Controllore;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@SuppressWarnings("deprecation")
public class EntraRegistratiFragementTablet extends Fragment
{

	private View mainView = null;
	private ImageView entra = null, registrati = null, back = null;

	/**
	 * Holds the last parsed reply. parsaEntra sets it and the alert's OK handler reads it, so it
	 * must be filled before that dialog is built.
	 */
	private RisultatoEntra obj = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mainView = inflater.inflate(R.layout.entra_registrati_fragment_tablet, container, false);

		init();
		initListener();

		return mainView;
	}

	private void init()
	{
		entra = (ImageView) mainView.findViewById(R.id.salta);
		registrati = (ImageView) mainView.findViewById(R.id.registrati);
		back = (ImageView) mainView.findViewById(R.id.back);
	}

	private void initListener()
	{
		
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		
		entra.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				// The analytics event is sent before the request, so it counts every tap whatever
				// the reply.
				EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("LOGIN", "LOGIN TEMP", null, null).build());

				entra();

			}
		});

		registrati.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Added to the back stack so a later stack pop returns to this screen.
				getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.contenitore_fragment_principale, new RegistrazioneTabletUno(), "").commit();
			}
		});

	}

	/**
	 * Reads the first response element. Each attribute, then each non-text child's text content,
	 * becomes an entry of obj, so a child named like an attribute overwrites it. For example,
	 * <response success="OK"><token>abc</token></response> yields success=OK and token=abc. It
	 * throws when the text is not XML or has no response element, and the caller turns that into
	 * the network error alert.
	 */
	protected void parsaEntra(String response) throws Exception
	{
		Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(response)));
		NodeList risposte = dom.getElementsByTagName("response");
		NamedNodeMap attributi = risposte.item(0).getAttributes();

		obj = new RisultatoEntra();

		for (int i = 0; i < attributi.getLength(); i++)
			obj.put(attributi.item(i).getNodeName(), attributi.item(i).getNodeValue());

		NodeList figli = risposte.item(0).getChildNodes();

		for (int i = 0; i < figli.getLength(); i++)
		{
			// skip text nodes
			if (figli.item(i).getNodeType() != Node.TEXT_NODE)
				obj.put(figli.item(i).getNodeName(), figli.item(i).getTextContent());
		}
	}

	private void entra()
	{
		System.out.println("CLICK TABLET");
		
		Map<String, String> mappa = new HashMap<String, String>();
		
		mappa.put("nickname", Controllore.getInstance().getRegistrazione().get("nickname"));
		mappa.put("avatar", Controllore.getInstance().getRegistrazione().get("avatar"));
		
		RequestParams params = new RequestParams(mappa);
		
		Chiamate.post(Controllore.getInstance().getConfig().get("loginURLTemp"), params, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(String response)
			{
				try
				{
					System.out.println("ENTRA");
					
					parsaEntra(response);

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(obj.get("message"));
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Success is acted on only inside the OK handler; for any other value
							// the button just closes the alert.
							if (obj.get("success").equalsIgnoreCase("OK"))
							{
								if(getResources().getBoolean(R.bool.isTablet))
                                    getActivity().startActivity(new Intent(getActivity(), HomeTablet.class));
                                else
                                    getActivity().startActivity(new Intent(getActivity(), HomeSmartPhone.class));

								((SuperActivity) getActivity()).chiamataTogglePush();
								
								getActivity().finish();
								// commit() writes the token synchronously to the SUPER_PREFERENCES
								// file under the key token.
								getActivity().getSharedPreferences("SUPER_PREFERENCES", Context.MODE_PRIVATE).edit().putString("token", obj.get("token")).commit();
							}
						}
					});
					builder.create().show();
					
				}
				catch (Exception e)
				{
					// Parse failures get the same network error alert as a failed request, and
					// Riprova only closes it without retrying.
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage("Si sono verificati degli errori di rete!");
					builder.setPositiveButton("Riprova", null);
					builder.create().show();
				}
			}

			@Override
			public void onFailure(Throwable error, String content)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("Si sono verificati degli errori di rete!");
				builder.setPositiveButton("Riprova", null);
				builder.create().show();
			}
		});

	}

	private class RisultatoEntra extends HashMap<String, String>
	{
		private static final long serialVersionUID = 5497880540767512642L;
	}

}
