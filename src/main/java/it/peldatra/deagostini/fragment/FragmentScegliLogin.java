/*
 * Offers a quick login by nickname and chosen avatar. When the view is created it requests the
 * avatar list from the "avatars" endpoint, and the avatars are then read from Controllore. The
 * left and right arrows move the index pos through that list, clamped to its bounds, and redraw
 * the large image each time. Pressing enter requires a nickname of at least three characters and
 * posts it, with the selected avatar's id once avatars are loaded, to "loginURLTemp". The XML
 * reply is parsed into a map and its message shown; if the user confirms a reply whose success is
 * OK, the matching home activity opens, the host finishes and the token is stored.
 */
package it.peldatra.deagostini.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.peldatra.deagostini.HomeSmartPhone;
import it.peldatra.deagostini.HomeTablet;
import it.peldatra.deagostini.R;
import it.peldatra.deagostini.tools.AnyTextView;
import it.peldatra.deagostini.tools.Chiamate;
import it.peldatra.deagostini.tools.Controllore;
import it.peldatra.deagostini.tools.Parser;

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

public class FragmentScegliLogin extends Fragment {

    private View mainView = null;
    private EditText nickname = null;
    private AnyTextView entra = null;
    /**
     * Holds the most recent parsed login reply; the confirmation dialog's button reads it when
     * pressed, not when the dialog is built.
     */
    private RisultatoEntra obj = null;
    private ImageView destra = null;
    private ImageView sinistra = null;
    private ImageView avatar = null;

    /**
     * Index into Controllore's avatar list. It has package access and lives as long as the
     * fragment instance, so a recreated view shows the earlier choice once the avatars load.
     */
    int pos = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.scegli_login, container, false);

        init();
        initListener();
        // Runs on every view creation, so the avatar list is requested again each time the view is
        // recreated.
        chiamataAvatar();
        return mainView;
    }

    private void chiamataAvatar() {
        Chiamate.post(Controllore.getInstance().getConfig().get("avatars"), new RequestParams(), new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String risposta) {
                try {
                    // The parse result is not used here; aggiornaAvatar reads the list from
                    // Controllore instead.
                    Parser.getInstance().parsaAvatar(risposta);
                    aggiornaAvatar(pos);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The activity can be gone if the fragment was detached while the request was
                    // out, and the dialog needs it as its context.
                    if (getActivity() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("Si sono verificati degli errori di rete!");
                        // A null listener makes the button only close the dialog.
                        builder.setPositiveButton("Riprova", null);
                        builder.create().show();
                    }
                }
            }
        });
    }

    private void init() {
        nickname = (EditText) mainView.findViewById(R.id.nickname);
        entra = (AnyTextView) mainView.findViewById(R.id.entra);
        destra = (ImageView) mainView.findViewById(R.id.destra);
        sinistra = (ImageView) mainView.findViewById(R.id.sinistra);
        avatar = (ImageView) mainView.findViewById(R.id.avatar);
    }

    private void initListener() {
        entra.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The length is taken untrimmed, so "ab " with a trailing space counts as 3
                // characters and passes.
                if (nickname.getText().toString().length() >= 3)
                    entra();
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Il nome deve essere lungo almeno 3 caratteri");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.create().show();
                }

            }
        });

        sinistra.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps do nothing until avatars are loaded, which keeps pos at 0 while the list is
                // absent.
                if (!Controllore.getInstance().avatarCaricati())
                    return;
                pos--;
                // Clamped at the first avatar: a left tap at pos 0 gives -1, which is reset to 0,
                // and the same image is redrawn.
                if (pos < 0)
                    pos = 0;

                aggiornaAvatar(pos);
            }
        });

        destra.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!Controllore.getInstance().avatarCaricati())
                    return;
                pos++;
                // Clamped at the last index: with 5 avatars, a right tap at pos 4 gives 5, which
                // equals the size, so pos returns to 4. The equality test is enough because pos
                // only ever moves by one.
                if (pos == Controllore.getInstance().getListaAvatar().size())
                    pos = Controllore.getInstance().getListaAvatar().size() - 1;

                aggiornaAvatar(pos);
            }
        });
    }

    /**
     * Copies the attributes of the first response element, and then its non-text children, into a
     * new obj as name to value pairs. A child with the same name as an attribute overwrites it.
     * Example: <response success="OK"><message>Hi</message></response> gives success=OK and
     * message=Hi. Without a response element, item(0) is null and an exception reaches the caller.
     */
    protected void parsaEntra(String risposta) throws Exception {
        DocumentBuilderFactory fabbrica = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = fabbrica.newDocumentBuilder();
        Document doc = builder.parse(new InputSource(new StringReader(risposta)));

        NodeList risposte = doc.getElementsByTagName("response");
        NamedNodeMap attributi = risposte.item(0).getAttributes();

        obj = new RisultatoEntra();

        for (int i = 0; i < attributi.getLength(); i++) {
            obj.put(attributi.item(i).getNodeName(), attributi.item(i).getNodeValue());
        }

        NodeList figli = risposte.item(0).getChildNodes();

        for (int i = 0; i < figli.getLength(); i++) {
            // whitespace between child elements is skipped
            if (figli.item(i).getNodeType() == Node.TEXT_NODE)
                continue;

            // Only text nodes are skipped, so a comment node would be stored under "#comment"; for
            // an element, getTextContent returns all of its nested text joined together.
            obj.put(figli.item(i).getNodeName(), figli.item(i).getTextContent());
        }
    }

    /**
     * A plain string map type for the parsed reply; the serialVersionUID is declared because
     * HashMap is Serializable.
     */
    private class RisultatoEntra extends HashMap<String, String> {
        private static final long serialVersionUID = 5497880540767512642L;
    }

    private void aggiornaAvatar(int pos) {
        // Takes the "immagine_grande" URL of the entry at pos; ImageLoader loads it asynchronously
        // into the avatar view with the shared display options.
        ImageLoader.getInstance().displayImage(Controllore.getInstance().getListaAvatar().get(pos).get("immagine_grande"), this.avatar, Controllore.options);
    }

    private void entra() {
        Map<String, String> mappa = new HashMap<String, String>();
        mappa.put("nickname", nickname.getText().toString());
        // no avatar is sent until the avatar list has arrived (or when its request failed)
        if (Controllore.getInstance().avatarCaricati())
            mappa.put("avatar", Controllore.getInstance().getListaAvatar().get(pos).get("id"));
        RequestParams params = new RequestParams(mappa);

        Chiamate.post(Controllore.getInstance().getConfig().get("loginURLTemp"), params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String risposta) {
                // Both callbacks return early when the fragment has been detached, since every
                // dialog below needs the activity.
                if (getActivity() == null)
                    return;

                try {
                    parsaEntra(risposta);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // The server message is shown for both success and failure; navigation waits
                    // until the user presses OK.
                    builder.setMessage(obj.get("message"));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Evaluated when OK is pressed, using obj from the most recent parse.
                            if (obj.get("success").equalsIgnoreCase("OK")) {
                                if (getResources().getBoolean(R.bool.isTablet)) {
                                    getActivity().startActivity(new Intent(getActivity(), HomeTablet.class));
                                } else
                                    getActivity().startActivity(new Intent(getActivity(), HomeSmartPhone.class));

                                getActivity().finish();

                                // finish() does not end the activity at once, so getActivity still
                                // reaches it here and the token is saved.
                                getActivity().getSharedPreferences("SUPER_PREFERENCES", Context.MODE_PRIVATE).edit().putString("token", obj.get("token")).commit();
                            }
                        }
                    });

                    builder.create().show();

                } catch (Exception e) {
                    // Any parse failure, including a reply without a response element, is reported
                    // as a network error.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Si sono verificati degli errori di rete!");
                    builder.setPositiveButton("Riprova", null);
                    builder.create().show();

                }

            }

            @Override
            public void onFailure(Throwable errore, String messaggio) {
                if (getActivity() == null)
                    return;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Si sono verificati degli errori di rete!");
                builder.setPositiveButton("Riprova", null);
                builder.create().show();
            }
        });

    }
}
