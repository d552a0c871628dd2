/*
 * Runs the third registration step. The user opens each of three documents (conditions of use,
 * double approval and personal data protection), and each opens in a WebView dialog whose URL is
 * read from the Controllore config. Pressing OK on a dialog enables that document's yes/no radio
 * pair and hides its row. The continue button checks the choices and packs them into one number in
 * the shared registration map. It then posts that map while a loading popup shows, parses the XML
 * reply into a RisultatoRegistrazione, saves the returned token in shared preferences and on
 * success moves on to RegistrazioneSmartphoneFinale.
 */
package it.peldatra.deagostini.fragment.smartphone.registrazione;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import it.peldatra.deagostini.R;
import it.peldatra.deagostini.fragment.dialog.CaricamentoPopup;
import it.peldatra.deagostini.tools.AnyTextView;
import it.peldatra.deagostini.tools.Chiamate;
import it.peldatra.deagostini.tools.Controllore;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

//LETTURA DELLE CONDIZIONI E SELEZIONE SCELTE
public class RegistrazioneSmartphoneTre extends Fragment {

   private View mainView = null;
   private ImageView continua=null;
   private ImageView chiudi=null;
   private RadioButton acconsentoDatiPersonali=null;
   private RadioButton nonAcconsentoDatiPersonali=null;
   private RadioButton acconsentoCondizioni=null;
   private RadioButton nonAcconsentoCondizioni=null;
   private RadioButton acconsentoDoppiaApprovazione=null;
   private RadioButton nonAcconsentoDoppiaApprovazione=null;
   private AnyTextView condizioni=null,doppia=null,tutela=null;
   private LinearLayout linearCondizioni=null,linearDoppia=null,linearTutela=null;
   /**
    * Holds the fields of the last parsed reply; it is replaced on each successful parse and read
    * by the success handler right after parsing.
    */
   private RisultatoRegistrazione obj=null;
   
   /**
    * One popup instance per fragment, reused across retries; the isAdded/isVisible checks before
    * showing it stop a second tap on continue from showing it twice.
    */
   CaricamentoPopup cp=new CaricamentoPopup();
   
   @Override
   public View  onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // attachToRoot is false because the fragment manager adds the returned view to the container
      // itself.
      mainView = inflater.inflate(R.layout.registazione_tre_smartphone, container, false);
      init();
      initListener();

      // An analytics event is sent every time the view is created, so returning to this step
      // through the back stack counts again.
      EasyTracker.getInstance(getActivity()).send(
              MapBuilder.createEvent("ACCESSO AREA", "REGISTRAZIONE STEP 3", null, null).build()
      );

      return mainView;
   }
   
   private void init(){
      continua=(ImageView)mainView.findViewById(R.id.continua);
      acconsentoCondizioni=(RadioButton)mainView.findViewById(R.id.acconsento_condizioni);
      nonAcconsentoCondizioni=(RadioButton)mainView.findViewById(R.id.non_acconsento_condizioni);
      acconsentoDatiPersonali=(RadioButton)mainView.findViewById(R.id.acconsento_dati);
      nonAcconsentoDatiPersonali=(RadioButton)mainView.findViewById(R.id.non_acconsento_dati);
      acconsentoDoppiaApprovazione=(RadioButton)mainView.findViewById(R.id.acconsento_doppia);
      nonAcconsentoDoppiaApprovazione=(RadioButton)mainView.findViewById(R.id.non_acconsento_doppia);
      tutela=(AnyTextView)mainView.findViewById(R.id.tutela_dati_personali);
      doppia=(AnyTextView)mainView.findViewById(R.id.doppia_approvazione);
      condizioni=(AnyTextView)mainView.findViewById(R.id.condizioni_uso);
      linearCondizioni=(LinearLayout)mainView.findViewById(R.id.click_condizioni);
      linearDoppia=(LinearLayout)mainView.findViewById(R.id.click_doppia);
      linearTutela=(LinearLayout)mainView.findViewById(R.id.click_tutela);
      // Every radio button starts disabled so no choice can be made until the matching document
      // has been opened and closed with OK in its dialog.
      acconsentoCondizioni.setEnabled(false);
      nonAcconsentoCondizioni.setEnabled(false);
      acconsentoDatiPersonali.setEnabled(false);
      nonAcconsentoDatiPersonali.setEnabled(false);
      acconsentoDoppiaApprovazione.setEnabled(false);
      nonAcconsentoDoppiaApprovazione.setEnabled(false);
      nonAcconsentoCondizioni.setEnabled(false);
      acconsentoDatiPersonali.setEnabled(false);
      nonAcconsentoDatiPersonali.setEnabled(false);
      acconsentoDoppiaApprovazione.setEnabled(false);
      nonAcconsentoDoppiaApprovazione.setEnabled(false);
      chiudi=(ImageView)mainView.findViewById(R.id.image_close);
   }
   private void initListener(){
      
      chiudi.setOnClickListener(new OnClickListener() {
         
         @Override
         public void onClick(View v) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, leaving the
            // registration steps entirely rather than going back one step.
            getActivity().getSupportFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
         }
      });
      
      // Taps anywhere on the row are forwarded to the text view, so the whole row opens the same
      // dialog; performClick runs whatever listener the text view has at click time, so setting
      // those listeners further down is fine.
      linearCondizioni.setOnClickListener(new OnClickListener(){

         @Override
         public void onClick(View v) {
            condizioni.performClick();
         }
      });
      
      linearDoppia.setOnClickListener(new OnClickListener(){

         @Override
         public void onClick(View v) {
            doppia.performClick();
         }
      });
      
      linearTutela.setOnClickListener(new OnClickListener(){

         @Override
         public void onClick(View v) {
            tutela.performClick();
         }
      });
      
      
      tutela.setOnClickListener(new OnClickListener(){
         @Override
         public void onClick(View v) {
            AlertDialog.Builder alert   = new AlertDialog.Builder(getActivity());
            final WebView      wv      = new WebView(getActivity());
            // The document URL comes from the config map under the "TUTELA" key; the other two
            // dialogs use "DOPPIO" and "CONDIZIONI" the same way.
            wv.loadUrl(Controllore.getInstance().getConfig().get("TUTELA"));
            // Returning true after loading the URL in the same view keeps links followed inside
            // the document within the dialog instead of handing them to another app.
            wv.setWebViewClient(new WebViewClient() {

               @Override
               public boolean shouldOverrideUrlLoading(WebView view, String url) {
                  view.loadUrl(url);
                  return true;
               }
            });
            alert.setView(wv);

            // Only this OK button unlocks the radio pair; closing the dialog another way, such as
            // with the back key, leaves the buttons disabled and the row still visible so the
            // document can be opened again.
            alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id) {
                  acconsentoDatiPersonali.setEnabled(true);
                  nonAcconsentoDatiPersonali.setEnabled(true);
                  // Hiding the row stops the document being reopened once its choice is unlocked.
                  linearTutela.setVisibility(View.GONE);
               }
            });
            alert.show();
         }      });
      
      // Same pattern as the personal data dialog, unlocking the double approval pair.
      doppia.setOnClickListener(new OnClickListener(){
         @Override
         public void onClick(View v) {
            AlertDialog.Builder alert   = new AlertDialog.Builder(getActivity());
            final WebView      wv      = new WebView(getActivity());
            wv.loadUrl(Controllore.getInstance().getConfig().get("DOPPIO"));
            wv.setWebViewClient(new WebViewClient() {
               @Override
               public boolean shouldOverrideUrlLoading(WebView view, String url) {
                  view.loadUrl(url);
                  return true;
               }
            });
            alert.setView(wv);

            alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id) {
                  acconsentoDoppiaApprovazione.setEnabled(true);
                  nonAcconsentoDoppiaApprovazione.setEnabled(true);
                  linearDoppia.setVisibility(View.GONE);
               }
            });
            alert.show();
         }      });
      
      // Same pattern again, unlocking the conditions of use pair.
      condizioni.setOnClickListener(new OnClickListener(){
         @Override
         public void onClick(View v) {

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            final WebView      wv      = new WebView(getActivity());
            wv.loadUrl(Controllore.getInstance().getConfig().get("CONDIZIONI"));
            wv.setWebViewClient(new WebViewClient() {
               @Override
               public boolean shouldOverrideUrlLoading(WebView view, String url) {
                  view.loadUrl(url);
                  return true;
               }
            });
            alert.setView(wv);
            alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id) {
                  acconsentoCondizioni.setEnabled(true);
                  nonAcconsentoCondizioni.setEnabled(true);
                  linearCondizioni.setVisibility(View.GONE);
               }
            });
            alert.show();
         }
      });
      
      
      
      
      
      
      continua.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            // Goes on only when each of the three pairs has at least one checked button; a pair
            // whose document was never confirmed cannot be checked, so it falls to the final else
            // branch.
            if((nonAcconsentoCondizioni.isChecked()||acconsentoCondizioni.isChecked())&&(nonAcconsentoDoppiaApprovazione.isChecked()||acconsentoDoppiaApprovazione.isChecked())&&(nonAcconsentoDatiPersonali.isChecked()||acconsentoDatiPersonali.isChecked())){
               // Declining the conditions of use blocks registration, and the request is not sent.
               if(nonAcconsentoCondizioni.isChecked()){
                  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                     builder.setMessage("E' necessario accettare le Condizioni d'uso per proseguire con la registrazione.");
                     builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                         }
                     });
                     // Create the AlertDialog
                     AlertDialog dialog = builder.create();
                     dialog.show();
               } else if(nonAcconsentoDoppiaApprovazione.isChecked()){
                  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                  builder.setMessage("E' necessario accettare la Doppia Approvazione per proseguire con la registrazione.");
                  builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                      }
                  });
                  // Create the AlertDialog
                  AlertDialog dialog = builder.create();
                  dialog.show();
               } else if(!nonAcconsentoDatiPersonali.isChecked()&&!acconsentoDatiPersonali.isChecked()){
                  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                  builder.setMessage("Per registrarsi è necessario accettare la Dopppia approvazione");
                  builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                      }
                  });
                  // Create the AlertDialog
                  AlertDialog dialog = builder.create();
                  dialog.show();
               } else
               {
                  // Builds a three digit binary string in a fixed order: personal data first (most
                  // significant), then double approval, then conditions of use. For example,
                  // declined personal data with the other two accepted gives "011".
                  String binario="";
                  
                  if(acconsentoDatiPersonali.isChecked()){
                     binario+="1";
                  } else {
                     binario+="0";
                  }
                  
                  if(acconsentoDoppiaApprovazione.isChecked()){
                     binario+="1";
                  } else {
                     binario+= "0";
                  }
                  
                  if(acconsentoCondizioni.isChecked()){
                     binario+="1";
                  } else {
                     binario+= "0";
                  }
                  
                  
                  // setCancelable(false) keeps the popup up for the whole request; it is closed
                  // only in the success or failure handlers.
                  if (cp != null && !cp.isAdded() && !cp.isVisible()) {
                     cp.setCancelable(false);
                     cp.show(getActivity().getSupportFragmentManager(), "CARICAMENTO_POPUP");
                  }


                  
                  // The binary string is stored as its decimal value: "011" becomes 3 and "111"
                  // becomes 7. Given the checks above, the last two digits are always 1 here, so
                  // the stored value is 3 or 7.
                  Controllore.getInstance().getRegistrazione().put("accettazioneTermini",Integer.parseInt(binario,2)+"");
                  


                  // The request parameters are built from the whole registration map held by
                  // Controllore, so fields put there by other code are sent along with
                  // accettazioneTermini.
                  RequestParams params=new RequestParams(Controllore.getInstance().getRegistrazione());


                  // The target URL is read from the config map under the "registrazioneUtente"
                  // key.
                  Chiamate.post(Controllore.getInstance().getConfig().get("registrazioneUtente"), params, new AsyncHttpResponseHandler(){

                     @Override
                     public void onSuccess(int statusCode, String response) {

                        // The popup is dismissed before parsing so it closes whether the reply is
                        // accepted, rejected or unreadable.
                        if (cp != null && cp.isVisible()) cp.dismiss();

                        // A reply that cannot be read is shown as a network error.
                        try {
                           parsaRegistrazione(response);
                        } catch (Exception e) {
                           e.printStackTrace();
                           // Calling onFailure directly reuses the network error dialog; the
                           // return keeps the code below from reading obj, which would still hold
                           // the previous reply's map, or null, when parsing failed.
                           onFailure(e, response);
                           return;
                        }

                        // Comparing from the constant side means a reply without a success field
                        // goes to the error branch instead of throwing; the comparison also
                        // ignores case.
                        if("OK".equalsIgnoreCase(obj.get("success"))){

                           // The final step replaces this one in the main container and is added
                           // to the back stack, so back returns here; the four animations cover
                           // entering, leaving and the reverse on pop.
                           getActivity().getSupportFragmentManager()
                                 .beginTransaction()
                                 .setCustomAnimations(R.anim.slide_left_in,R.anim.slide_left_out,R.anim.slide_right_in,R.anim.slide_right_out)
                                 .addToBackStack(null)
                                 .replace(R.id.contenitore_fragment_principale, new RegistrazioneSmartphoneFinale())
                                 .commit();

                        }else{
                           AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                           // The dialog text is the message field of the reply, taken from either
                           // an attribute or a child element of the response element.
                           builder.setMessage(obj.get("message"));
                           builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                              }
                           });
                           // Create the AlertDialog
                           AlertDialog dialog = builder.create();
                           dialog.show();
                        }
                     }

                     @Override
                     public void onFailure(Throwable e, String response) {

                        // Reached on transport errors and also directly from onSuccess when the
                        // reply cannot be parsed.
                        if (cp != null && cp.isVisible()) cp.dismiss();

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("Si sono verificati degli errori di rete!");
                        builder.setPositiveButton("Riprova", new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                           }
                        });
                        // Create the AlertDialog
                        AlertDialog dialog = builder.create();
                        dialog.show();
                     }


                  });
               }
            } else {
               // Shown when any pair still has no choice, including pairs whose document has not
               // been opened yet.
               AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
               builder.setMessage("Per proseguire con la registrazione, occorre prendere visione delle \"Condizioni d'uso\" \"Tutela dati personali\" \"Doppia approvazione\" e scegliere una delle due opzioni richieste per ogni documento.");
               builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                  @Override
               public void onClick(DialogInterface dialog, int which) {
                  }
               });
               // Create the AlertDialog
               AlertDialog dialog = builder.create();
               dialog.show();
            }
         }
      });
      
      // Setting the opposite button to unchecked fires its own listener with isChecked false,
      // which does nothing, so the two listeners cannot loop.
      acconsentoCondizioni.setOnCheckedChangeListener(new OnCheckedChangeListener(){
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked)
               nonAcconsentoCondizioni.setChecked(false);
            
         }
      });
      
      nonAcconsentoCondizioni.setOnCheckedChangeListener(new OnCheckedChangeListener(){
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked)
               acconsentoCondizioni.setChecked(false);
         }
      });
      
      // The personal data pair uses the same mutual unchecking as the conditions pair.
      acconsentoDatiPersonali.setOnCheckedChangeListener(new OnCheckedChangeListener(){
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked)
               nonAcconsentoDatiPersonali.setChecked(false);
            
         }
      });
      
      nonAcconsentoDatiPersonali.setOnCheckedChangeListener(new OnCheckedChangeListener(){
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked)
               acconsentoDatiPersonali.setChecked(false);
            
         }
      });
   }
   
   
   /**
    * Parses the server reply as XML and takes the first response element. Each of its attributes
    * is copied into a new RisultatoRegistrazione, and then each non-text child element is copied
    * under its tag name with its text content. Children are copied after the attributes, so a
    * child element replaces an attribute with the same name. For example, a response element with
    * success="OK" and a token child yields the keys success and token. If no response element
    * exists, item(0) is null and the call throws, which the caller treats as an unreadable reply.
    */
   protected void parsaRegistrazione(String risposta) throws Exception {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      try {
         // Asks the parser to reject documents containing a DOCTYPE declaration; parsers that do
         // not know this feature throw here, and parsing goes on without it.
         dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      } catch (ParserConfigurationException e) {
         // parser without support for this feature
      }
      // Entity references are left unexpanded regardless of whether the feature above was
      // accepted.
      dbf.setExpandEntityReferences(false);
      DocumentBuilder db = dbf.newDocumentBuilder();
      InputSource is = new InputSource();
      is.setCharacterStream(new StringReader(risposta));
      Document doc = db.parse(is);
      NodeList risposte = doc.getElementsByTagName("response");
      
      
      NamedNodeMap attributi=risposte.item(0).getAttributes();
      // A fresh map is made per reply, so no field from an earlier reply carries over.
      obj=new RisultatoRegistrazione();
        
      for(int i=0; i<attributi.getLength();i++){
         obj.put(attributi.item(i).getNodeName(), attributi.item(i).getNodeValue());
      }
      
      NodeList figli=risposte.item(0).getChildNodes();
      
      for(int i=0;i<figli.getLength();i++){
         // Only plain text nodes, such as whitespace between elements, are skipped; for an element
         // child, getTextContent joins all the text inside it.
         if(figli.item(i).getNodeType()!=Node.TEXT_NODE)
            obj.put(figli.item(i).getNodeName(), figli.item(i).getTextContent());
      }

      // Requires the fragment to still be attached, since getActivity is used to open the
      // preferences file.
      SharedPreferences.Editor editor = getActivity().getSharedPreferences("SUPER_PREFERENCES",Context.MODE_PRIVATE).edit();
      editor.putString("token",obj.get("token"));
      // commit writes synchronously, so the token is on disk before the success handler moves to
      // the final step.
      editor.commit();
   }
   
   
   /**
    * A string-to-string map holding the reply's fields by name, filled only by parsaRegistrazione.
    */
   private class RisultatoRegistrazione extends HashMap <String, String> {
      
      private static final long serialVersionUID = 5497880540767512642L;
      
   }
}
