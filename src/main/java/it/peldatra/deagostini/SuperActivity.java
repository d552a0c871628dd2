/*
 * Base activity that runs the app's server calls and passes their results to concrete screens.
 * Most calls follow one path: build RequestParams with a UserID taken from the stored token, post
 * through Chiamate to a URL looked up by key in Controllore's config, parse the reply with Parser,
 * and pass the object to an abstract aggiorna hook. Network errors raise an AlertDialog, and some
 * of these dialogs repeat the request. Account-changing calls share one CaricamentoPopup field as
 * a blocking loader, and a data change is followed by a status refresh through chiamataStatus. The
 * activity also reports its start and stop to EasyTracker and sends file-chooser results to
 * FragmentUploadWeb's static callback.
 */
package it.peldatra.deagostini;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import it.peldatra.deagostini.fragment.FragmentClassifica;
import it.peldatra.deagostini.fragment.FragmentNotifiche;
import it.peldatra.deagostini.fragment.FragmentTV;
import it.peldatra.deagostini.fragment.FragmentUploadWeb;
import it.peldatra.deagostini.fragment.dialog.CaricamentoPopup;
import it.peldatra.deagostini.oggetti.Epg;
import it.peldatra.deagostini.oggetti.Notifiche;
import it.peldatra.deagostini.oggetti.OggettoClassifica;
import it.peldatra.deagostini.oggetti.OggettoHome;
import it.peldatra.deagostini.oggetti.OggettoMessage;
import it.peldatra.deagostini.oggetti.OggettoStatus;
import it.peldatra.deagostini.tools.Chiamate;
import it.peldatra.deagostini.tools.Controllore;
import it.peldatra.deagostini.tools.Ids;
import it.peldatra.deagostini.tools.Parser;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Subclasses receive parsed replies through the aggiorna hooks and the logout result through
 * logOut. buttaBackstack and fairipartireAscolto are declared here for them too, but nothing in
 * this class calls those two.
 */
public abstract class SuperActivity extends FragmentActivity {
	
	/**
	 * A single loader instance is reused by every call that shows progress. Before each show, the
	 * code checks that it is not already added or visible, so a call made while the loader is up
	 * does not add the same fragment again.
	 */
	private CaricamentoPopup cp = new CaricamentoPopup();
	/**
	 * Device-type codes for subclasses; this class never reads them.
	 */
	protected static final int SMARTPHONE = 0;
	protected static final int TABLET = 1;
	
	/**
	 * Fetches the home data. If the reply parses into an OggettoHome, it goes to aggiornaHome. A
	 * parse error is only printed, so the subclass gets no call at all in that case.
	 */
	public void chiamataHome(){
		RequestParams params = new RequestParams();
		// If no token has been stored yet, getString returns its default and the literal "token"
		// is sent as UserID.
		params.put("UserID", getSharedPreferences("SUPER_PREFERENCES", MODE_PRIVATE).getString("token", "token"));
		Chiamate.post(Controllore.getInstance().getConfig().get("home"), params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String response) {
				try {
					OggettoHome home = (OggettoHome) Parser.getInstance().parsaHome(response);
					aggiornaHome(home);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
			
			@Override
			public void onFailure(Throwable e, String response) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SuperActivity.this);
				builder.setMessage("Si sono verificati degli errori di rete!");
				builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.create().show();
			}
			});
	}
	
	/**
	 * Same flow as chiamataHome, but for the sync_message URL and aggiornaMessage. A reply that
	 * cannot be parsed is printed and otherwise dropped.
	 */
	protected void chiamataMessage(){
		RequestParams params = new RequestParams();
		params.put("UserID", getSharedPreferences("SUPER_PREFERENCES", MODE_PRIVATE).getString("token", "token"));
		Chiamate.post(Controllore.getInstance().getConfig().get("sync_message"), params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String response) {
				try {
					OggettoMessage message = (OggettoMessage) Parser.getInstance().parsaMessage(response);
					aggiornaMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
			
			@Override
			public void onFailure(Throwable e, String response) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SuperActivity.this);
				builder.setMessage("Si sono verificati degli errori di rete!");
				builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.create().show();
			}
			});	
	}
	
	public abstract void fairipartireAscolto();
	protected abstract void aggiornaMessage(OggettoMessage message);
	/**
	 * Called only with an object that Parser produced from a reply to chiamataHome.
	 */
	protected abstract void aggiornaHome(OggettoHome home);
	
	/**
	 * Loads the TV guide. fragmentTV may be null, and it is used only to close its loading
	 * indicator from the error dialog. Unlike home and message, a parse error here shows the same
	 * dialog as a network error.
	 */
	public void chiamataEpg(final FragmentTV fragmentTV){
		RequestParams params = new RequestParams();
		params.put("UserID", getSharedPreferences("SUPER_PREFERENCES", MODE_PRIVATE).getString("token", "token"));
		Chiamate.post(Controllore.getInstance().getConfig().get("epg"), params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String response) {
				try {
					Epg epg = (Epg) Parser.getInstance().parsaEPG(response);
					aggiornaEpg(epg);
				} catch (Exception e) {
					e.printStackTrace();
					// Calling onFailure directly reuses the error dialog, so the fragment's loader
					// is still closed when a reply arrived but could not be parsed.
					onFailure(e, response);
				}
			}
			
			@Override
			public void onFailure(Throwable e, String response) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SuperActivity.this);
				builder.setMessage("Si sono verificati degli errori di rete!");
				builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The null check lets callers that have no fragment to close pass null.
						if(fragmentTV != null){
							fragmentTV.chiudiCaricamento();
						}
					}
				});
				builder.create().show();
			}
		});
	}
	
	
	protected abstract void aggiornaEpg(Epg epg);
	
	public abstract void buttaBackstack();
	

	
	/**
	 * Loads the notification list. No fragment is passed in, so the error dialog looks up the
	 * current fragment in the main container itself.
	 */
	public void chiamataNotifiche(){
		RequestParams params = new RequestParams();
		params.put("UserID", getSharedPreferences("SUPER_PREFERENCES", MODE_PRIVATE).getString("token", "token"));
		Chiamate.post(Controllore.getInstance().getConfig().get("listpushes"), params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String response) {
				try {
					Notifiche notifiche = Parser.getInstance().parsaNotifiche(response);
					aggiornaNotifiche(notifiche);
				} catch (Exception e) {
					e.printStackTrace();
					// Parse errors go through onFailure, so the notifications loader is cancelled
					// in that case as well.
					onFailure(e, response);
				}
			}
			
			@Override
			public void onFailure(Throwable e, String response) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SuperActivity.this);
				builder.setMessage("Si sono verificati degli errori di rete!");
				builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// as for EPG and classifica: the notifications' loading popup closes once the error is read
						Fragment principale = getSupportFragmentManager().findFragmentById(R.id.contenitore_fragment_principale);
						// The instanceof test covers a container that holds some other fragment or
						// none, in which case nothing is cancelled.
						if (principale instanceof FragmentNotifiche)
							((FragmentNotifiche) principale).cancellaCaricamento();
					}
				});
				builder.create().show();
			}
		});
	}
	
	
	protected abstract void aggiornaNotifiche(Notifiche notifiche);
	
	/**
	 * Paired with activityStop in onStop, so analytics records each visible span of every subclass
	 * without the subclass doing anything.
	 */
	@Override
	public void onStart() {
		super.onStart();

		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		EasyTracker.getInstance(this).activityStop(this);
	}
	
	/**
	 * Logs the user out on the server. The stored token and id are removed only after a successful
	 * reply, then the subclass's logOut runs. On a network failure nothing local is cleared.
	 */
	protected void chiamataLogOut(){
		RequestParams params = new RequestParams();
		params.put("UserID", getSharedPreferences("SUPER_PREFERENCES", MODE_PRIVATE).getString("token", "token"));
		Chiamate.post(Controllore.getInstance().getConfig().get("logoutURL"), params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String response) {
				try {
					// commit writes synchronously, so both entries are gone from the preferences
					// before logOut is called.
					getSharedPreferences("SUPER_PREFERENCES", MODE_PRIVATE).edit().remove("token").commit();
					getSharedPreferences("SUPER_PREFERENCES", MODE_PRIVATE).edit().remove("id").commit();
					logOut();
				} catch (Exception e) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SuperActivity.this);
					builder.setMessage("Si sono verificati degli errori di rete!");
					builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.create().show();
				}
			}
			
			@Override
			public void onFailure(Throwable e, String response) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SuperActivity.this);
				builder.setMessage("Si sono verificati degli errori di rete!");
				builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.create().show();
			}
		});
	}
	
	protected abstract void logOut();
	
	/**
	 * Loads the ranking, following the same pattern as chiamataEpg. fragmentClassifica may be
	 * null, and a parse error also ends in the dialog that closes the fragment's loader.
	 */
	public void chiamataClassifica(final FragmentClassifica fragmentClassifica){
		RequestParams params = new RequestParams();
		params.put("UserID", getSharedPreferences("SUPER_PREFERENCES", MODE_PRIVATE).getString("token", "token"));
		System.out.println("chiamata classifica: " + Controllore.getInstance().getConfig().get("classifica"));
		Chiamate.post(Controllore.getInstance().getConfig().get("classifica"), params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String response) {
				try {
					OggettoClassifica classifica = (OggettoClassifica) Parser.getInstance().parsaClassifica(response);
					aggiornaClassifica(classifica);
				} catch (Exception e) {
					e.printStackTrace();
					onFailure(e, response);
				}
			}
			
			@Override
			public void onFailure(Throwable e, String response) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SuperActivity.this);
				builder.setMessage("Si sono verificati degli errori di rete!");
				builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(fragmentClassifica != null){
							fragmentClassifica.chiudiCaricamento();
						}
					}
				});
				builder.create().show();
			}
		});
	}


	
	protected abstract void aggiornaClassifica(OggettoClassifica classifica);
	
	/**
	 * Sends the parent's new name, surname and email with the token. The reply is parsed by
	 * parsaResponse, and the server's message attribute is shown to the user. In both the success
	 * and parse-error cases, the status is fetched again afterwards.
	 */
	public void chiamataModificaDati(final String nome, final String cognome, final String email){
		if(cp != null && !cp.isAdded() && !cp.isVisible()){
			cp.setCancelable(false);
			cp.show(getSupportFragmentManager(), "CARICAMENTO_POP");
		}
			
		RequestParams params = new RequestParams();
		params.put("UserID", getSharedPreferences("SUPER_PREFERENCES", MODE_PRIVATE).getString("token", "token"));
		params.put("mailGenitore", email);
		params.put("nomeGenitore", nome);
		params.put("cognomeGenitore", cognome);

		Chiamate.post(Controllore.getInstance().getConfig().get("cambiaDatiGenitore"), params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String response) {
				try {
					// Only pair.second, the message attribute, reaches the user; pair.first is not
					// read here.
					Pair<String, String> pair = parsaResponse(response);
					AlertDialog.Builder builder = new AlertDialog.Builder(SuperActivity.this);
					builder.setMessage(pair.second);		
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.create().show();
				} catch (Exception e) {
					e.printStackTrace();
					AlertDialog.Builder builder = new AlertDialog.Builder(SuperActivity.this);
					builder.setMessage("Si sono verificati errori di rete, riprovare in seguito.");
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.create().show();
				}
				// This dismiss runs after either branch. chiamataStatus then shows the loader
				// again for the refresh, so the user sees loading continue into the status call.
				if(cp != null && cp.isVisible())
					cp.dismiss();
				chiamataStatus();
			}
			
			@Override
			public void onFailure(Throwable e, String response) {
				// The loader is closed before the dialog appears. The parameters are final so that
				// the Riprova listener can repeat the whole request with the same three values.
				if(cp != null && cp.isVisible())
					cp.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(SuperActivity.this);
				builder.setMessage("Si sono verificati degli errori di rete!");
				builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ricomincia chiamata
						chiamataModificaDati(nome, cognome, email);
					}
				});
				builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.create().show();
			}
		});
		
	}
	
	/**
	 * Reads the success and message attributes of the first response element. For example,
	 * <response success="1" message="OK"/> gives the pair ("1", "OK"). Malformed XML throws
	 * SAXException. A missing element or attribute yields null from item or getNamedItem, and the
	 * next call on it throws NullPointerException, which every caller here catches as Exception.
	 */
	public Pair<String, String> parsaResponse(String xml) throws SAXException, IOException, ParserConfigurationException{
		// The raw reply body is written to the debug log under the PIANIFICAZIONE tag before
		// parsing.
		Log.d("PIANIFICAZIONE", xml);
		DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dbuilder = dbfactory.newDocumentBuilder();
		Document xmlDoc = dbuilder.parse(new InputSource(new StringReader(xml)));

		// Elements are searched by tag name anywhere in the document, so the response element need
		// not be the document root. Only the first match is used.
		Element rootElement = (Element) xmlDoc.getElementsByTagName("response").item(0);			

		// - legge gli attributi del nodo response - //
		NamedNodeMap attrs = rootElement.getAttributes();

		String stato = attrs.getNamedItem("success").getNodeValue();
		String messaggio = attrs.getNamedItem("message").getNodeValue();
		return new Pair < String , String >(stato, messaggio);
	}
	
	/**
	 * Fetches the account status, stores it in Controllore and hands it to the subclass with
	 * switchFragment set to true. Choosing Annulla after a failure closes the activity, so callers must
	 * not depend on the activity staying open.
	 */
	public void chiamataStatus(){
		// Guard as in the other calls. The dialog is shown under a different tag here, but the
		// check is on the instance, so this makes no difference to it.
		if(cp !=  null && !cp.isAdded() && !cp.isVisible()){
			cp.setCancelable(false);
			cp.show(getSupportFragmentManager(), "CARICAMENTO_POPUP");
		}
		
		RequestParams params = new RequestParams();
		params.put("UserID", getSharedPreferences("SUPER_PREFERENCES", MODE_PRIVATE).getString("token", "token"));
		Chiamate.post(Controllore.getInstance().getConfig().get("status"), params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String response) {
				try {
					// Unlike the account calls, the loader is dismissed before parsing and without
					// the isVisible check, so it is gone even when parsing throws.
					if(cp != null)
						cp.dismiss();
					

					OggettoStatus status = Parser.getInstance().parsaStatus(response);
					// The status is stored in Controllore first, so it is already there when
					// aggiornaStatus runs.
					Controllore.getInstance().setOggettoStatus(status);

					// Every call from this class passes true for switchFragment.
					aggiornaStatus(status, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Throwable e, String response) {
				if(cp != null)
					cp.dismiss();
				
				AlertDialog.Builder builder = new AlertDialog.Builder(SuperActivity.this);
				builder.setMessage("Si sono verificati degli errori di rete!");
				builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retrying goes back through the loader guard, so the popup is shown again
						// for the new attempt.
						chiamataStatus();
					}
				});
				builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// finish closes only this activity; other activities in the task stay.
						finish();
					}
				});
				builder.create().show();
			}
		});
	}
	
	protected abstract void aggiornaStatus(OggettoStatus status, boolean switchFragment);
	
	/**
	 * Registers the push identifier with the server, sending action code 1 and the identifier
	 * under the key token. If ID_PUSH is empty, no request is made and only a line is printed. The
	 * outcome of the request is only printed, and no hook or dialog follows.
	 */
	public void chiamataTogglePush(){
		if(Controllore.getInstance().ID_PUSH.length() == 0){
			System.out.println("IMPOSTA NO ID");
		}
		else{
		RequestParams params = new RequestParams();
		params.put("UserID", getSharedPreferences("SUPER_PREFERENCES", MODE_PRIVATE).getString("token", "token"));
		params.put(Ids.AZIONE, "1");
		// htmlEncode replaces characters such as &, < and quotes with entities before the value
		// goes into the form body.
		params.put("token", TextUtils.htmlEncode(Controllore.getInstance().ID_PUSH));
		
		Chiamate.post(Controllore.getInstance().getConfig().get("impostaPush"), params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String response) {
				System.out.println("IMPOSTA PUSH ON SUCCESS: " + response);
			}
			
			@Override
			public void onFailure(Throwable e, String response) {
				System.out.println("IMPOSTA PUSH ON FAILURE: " + e);
			}
		});
		}
	}
	
	/**
	 * Requests a password reset for a nickname. Unlike the other calls, only the nickname is sent,
	 * with no UserID. The reply message is shown as in chiamataModificaDati, but no status refresh
	 * follows.
	 */
	public void chiamataResettaPassword(final String nome){
		if(cp != null && !cp.isAdded() && !cp.isVisible()){
			cp.setCancelable(false);
			cp.show(getSupportFragmentManager(), "CARICAMENTO_POP");
		}
			
		RequestParams params = new RequestParams();
		params.put("nickname", nome);
		
		Chiamate.post(Controllore.getInstance().getConfig().get("resetPassword"), params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String response) {
				try {
					Pair<String, String> pair = parsaResponse(response);
					AlertDialog.Builder builder = new AlertDialog.Builder(SuperActivity.this);
					builder.setMessage(pair.second);		
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.create().show();
				} catch (Exception e) {
					e.printStackTrace();
					AlertDialog.Builder builder = new AlertDialog.Builder(SuperActivity.this);
					builder.setMessage("Si sono verificati errori di rete, riprovare in seguito.");
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.create().show();
				}
				if(cp != null && cp.isVisible())
					cp.dismiss();
			}
			
			@Override
			public void onFailure(Throwable e, String response) {
				if(cp != null && cp.isVisible())
					cp.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(SuperActivity.this);
				builder.setMessage("Si sono verificati degli errori di rete!");
				builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ricomincia chiamata
						chiamataResettaPassword(nome);
					}
				});
				builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.create().show();
			}
		});
	}
	
	/**
	 * Sends the new and old passwords together with the token, and shows the server's message from
	 * parsaResponse. The listeners never read the two values, and no status refresh follows.
	 */
	public void chiamataCambiaPassword(final String nuova, String vecchia){
		if(cp != null && !cp.isAdded() && !cp.isVisible()){
			cp.setCancelable(false);
			cp.show(getSupportFragmentManager(), "CARICAMENTO_POP");
		}
			
		RequestParams params = new RequestParams();
		params.put("UserID", getSharedPreferences("SUPER_PREFERENCES", MODE_PRIVATE).getString("token", "token"));
		params.put("newpassword", nuova);
		params.put("oldpassword", vecchia);
		
		Chiamate.post(Controllore.getInstance().getConfig().get("changePassword"), params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String response) {
				try {
					Pair<String, String> pair = parsaResponse(response);
					AlertDialog.Builder builder = new AlertDialog.Builder(SuperActivity.this);
					builder.setMessage(pair.second);		
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.create().show();
				} catch (Exception e) {
					e.printStackTrace();
					AlertDialog.Builder builder = new AlertDialog.Builder(SuperActivity.this);
					builder.setMessage("Si sono verificati errori di rete, riprovare in seguito.");
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.create().show();
				}
				// This runs after either branch, so the loader closes whether or not the reply
				// could be parsed.
				if(cp != null && cp.isVisible())
					cp.dismiss();
			}
			
			@Override
			public void onFailure(Throwable e, String response) {
				if(cp != null && cp.isVisible())
					cp.dismiss();

				AlertDialog.Builder builder = new AlertDialog.Builder(SuperActivity.this);
				builder.setMessage("Si sono verificati degli errori di rete!");
				builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.create().show();
			}
		});
	}
	
	/**
	 * Handles only the file-chooser request code; results for any other code are ignored here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	                                Intent intent) {
	    // risultato della scelta file avviata da FragmentUploadWeb
	    if(requestCode == FragmentUploadWeb.FILECHOOSER_RESULTCODE)	    {
	        // With no callback waiting, there is nothing to answer, so the result is dropped.
	        if (null == FragmentUploadWeb.mUploadMessage)
	            return;
	        // A cancelled chooser or a missing intent delivers null instead of a Uri, so the
	        // waiting callback is still answered when the user backs out without choosing a file.
	        Uri result = intent == null || resultCode != RESULT_OK ? null
	                : intent.getData();
	        FragmentUploadWeb.mUploadMessage.onReceiveValue(result);
	        // The static callback is cleared after one delivery so a later result cannot answer the
	        // same request twice.
	        FragmentUploadWeb.mUploadMessage = null;
	    }
	}

}
