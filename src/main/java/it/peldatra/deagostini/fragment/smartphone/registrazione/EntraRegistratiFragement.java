/*
 * An entry screen that offers a temporary login or the start of registration. The temporary login
 * posts the nickname, avatar and birth date already held in the Controllore registration map to
 * the configured loginURLTemp. parsaEntra turns the XML reply into the obj map, and the success
 * callback reads obj. On an OK reply SuperActivity's status and push-toggle calls run; otherwise a
 * dialog shows the server's message. Registering replaces the main container with
 * RegistrazioneSmartphoneZero, and on a HomeTablet it also fills the secondary container.
 */
package it.peldatra.deagostini.fragment.smartphone.registrazione;

import android.app.AlertDialog.Builder;
import android.content.Context;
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

import it.peldatra.deagostini.HomeTablet;
import it.peldatra.deagostini.R;
import it.peldatra.deagostini.SuperActivity;
import it.peldatra.deagostini.fragment.registrazione.RegistrazioneTabletSecondario;
import it.peldatra.deagostini.tools.Chiamate;
import it.peldatra.deagostini.tools.Controllore;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class EntraRegistratiFragement extends Fragment {
	private View mainView=null;
	private ImageView entra=null;
	/**
	 * Holds the last parsed reply; each parsaEntra call replaces it with a new map, which
	 * onSuccess reads right after parsing.
	 */
	private RisultatoEntra obj=null;
	private ImageView registrati=null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView=inflater.inflate(R.layout.entra_registrati_fragment, container, false);
		init();
		initListener();
		return mainView;
	}
	
	private void init(){
		// The temporary-login button is the view with id salta.
		entra=(ImageView)mainView.findViewById(R.id.salta);
		registrati=(ImageView)mainView.findViewById(R.id.registrati);
	}
	
	private void initListener(){
		entra.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				entra();
				// The event is sent as soon as the request is started, before any reply, so it is
				// counted whether the login succeeds or not.
				EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("LOGIN", "LOGIN TEMP", null, null).build());
			}
		});
		
		registrati.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_left_in,R.anim.slide_left_out,R.anim.slide_right_in,R.anim.slide_right_out).addToBackStack(null).replace(R.id.contenitore_fragment_principale,new RegistrazioneSmartphoneZero(), "").commit();
				
				if(getActivity() instanceof HomeTablet){
					// This is a second transaction, so the tablet gets two back-stack entries and
					// one back press undoes only this secondary replacement.
					getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.contenitore_fragment_secondario, new RegistrazioneTabletSecondario(), "").commit();
				}
			}
		});
	}
	
	// Copies the attributes and child elements of the first <response> node into obj.
	protected void parsaEntra(String risposta) throws Exception{
		// Example: <response success="OK" token="t"><message>m</message></response> yields
		// {success=OK, token=t, message=m}; a child element with the same name as an attribute
		// overwrites it, since put replaces the value.
		DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
		DocumentBuilder builder=factory.newDocumentBuilder();
		Document document=builder.parse(new InputSource(new StringReader(risposta)));
		
		NodeList risposte=document.getElementsByTagName("response");
		
		// If the reply has no response element, item(0) is null and this line throws; onSuccess
		// catches that and shows the network-error dialog.
		NamedNodeMap attributi=risposte.item(0).getAttributes();
		
		obj=new RisultatoEntra();
		for(int i=0; i<attributi.getLength(); i++)
			obj.put(attributi.item(i).getNodeName(), attributi.item(i).getNodeValue());
		
		NodeList figli=risposte.item(0).getChildNodes();
		for(int i=0; i<figli.getLength(); i++){
			// Skipping text nodes drops the whitespace between elements, but other node types,
			// such as comments, are still stored under their node names.
			if(figli.item(i).getNodeType()!=Node.TEXT_NODE)
				obj.put(figli.item(i).getNodeName(), figli.item(i).getTextContent());
		}
		
		
	}
	
	
	/**
	 * A plain string map type for the reply; the serialVersionUID is there because HashMap is
	 * Serializable.
	 */
	private class RisultatoEntra extends HashMap<String, String>{
		private static final long serialVersionUID = 5497880540767512642L;
	}
	
	private void entra(){
		System.out.println("CLICK SMART");
		
		Map<String, String> mappa=new HashMap<>();
		// The credentials come from the shared registration map filled by earlier steps, not from
		// fields on this screen.
		mappa.put("nickname", Controllore.getInstance().getRegistrazione().get("nickname"));
		mappa.put("avatar", Controllore.getInstance().getRegistrazione().get("avatar"));
		mappa.put("dataNascita", Controllore.getInstance().getRegistrazione().get("dataNascita"));
		
		RequestParams params=new RequestParams(mappa);
		
		Chiamate.post(Controllore.getInstance().getConfig().get("loginURLTemp"), params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String risposta) {
				
				try {
					parsaEntra(risposta);
					// The token is stored even when success is not OK, possibly as null; it is stored
					// first, so that the status call below sends it.
					getActivity().getSharedPreferences("SUPER_PREFERENCES",Context.MODE_PRIVATE).edit().putString("token", obj.get("token")).commit();
					// The comparison ignores case, so "ok" also counts as success.
					if(!obj.get("success").equalsIgnoreCase("OK")){
						Builder builder=new Builder(getActivity());
						builder.setMessage(obj.get("message"));
						builder.setPositiveButton("OK", null);
						builder.create().show();
					}else{
						
						((SuperActivity)getActivity()).chiamataStatus();
						((SuperActivity)getActivity()).chiamataTogglePush();
					}
				} catch (Exception e) {
					// Any exception raised while parsing or handling the reply ends up here and is
					// shown as a network error.
					if(getActivity()!=null){
						Builder builder=new Builder(getActivity());
						builder.setMessage("Si sono verificati degli errori di rete!");
						builder.setPositiveButton("Riprova", null);
						builder.create().show();
					}
				}
			}
			@Override
			public void onFailure(Throwable errore, String messaggio) {
				
				// As in onSuccess: once the fragment is detached no dialog can be built.
				if(getActivity()==null)
					return;
				Builder builder=new Builder(getActivity());
				builder.setMessage("Si sono verificati degli errori di rete!");
				builder.setPositiveButton("Riprova", null);
				builder.create().show();
			}
		});
	}

}
