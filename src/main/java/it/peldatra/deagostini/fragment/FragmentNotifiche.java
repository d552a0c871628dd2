/*
 * Lists the user's notifications and lets a tap on one post a request for that item to the
 * "pianificaVisione" endpoint. On first display it shows a non-cancelable loading popup and asks
 * the host SuperActivity to fetch notifications. The public aggiornaGrafica takes a Notifiche to
 * draw, and cancellaCaricamento removes the popup without data. The last Notifiche drawn is kept
 * in a field, so a recreated view is redrawn from it without a new fetch. A tap sends an analytics
 * event and posts the item's type and id with the push ID and the stored login token, then shows
 * the server's message; pressing OK asks the activity to reload the list.
 */
package it.peldatra.deagostini.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import it.peldatra.deagostini.R;
import it.peldatra.deagostini.SuperActivity;
import it.peldatra.deagostini.fragment.dialog.CaricamentoPopup;
import it.peldatra.deagostini.oggetti.Notifiche;
import it.peldatra.deagostini.tools.Chiamate;
import it.peldatra.deagostini.tools.Controllore;

import java.util.HashMap;

public class FragmentNotifiche extends Fragment {

    private View mainView = null;
    private ListView lista = null;
    private Notifiche notifiche = null;
    /**
     * One popup instance serves both the initial load and every tap; the isAdded and isVisible
     * checks before each show keep it from being added twice.
     */
    private CaricamentoPopup cp = new CaricamentoPopup();
    private TextView nessunNotifica = null;
    private ImageView close = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.notifiche, container, false);

        cp.setCancelable(false);

        init();
        initListener();

        EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("ACCESSO AREA", "NOTIFICHE", null, null).build());

        // notifiche outlives the view while this fragment instance lives, so coming back from the
        // back stack reuses the cached list instead of fetching again.
        if (notifiche == null) {
            if (cp != null && !cp.isAdded() && !cp.isVisible())
                cp.show(getActivity().getSupportFragmentManager(), "CARICAMENTO_POPUP");
            ((SuperActivity) getActivity()).chiamataNotifiche();
        } else {
            aggiornaGrafica(notifiche);
        }

        return mainView;
    }

    private void init() {
        lista = (ListView) mainView.findViewById(R.id.lista_notifiche);
        nessunNotifica = (TextView) mainView.findViewById(R.id.nessuna_notifica);
        close = (ImageView) mainView.findViewById(R.id.image_close);

        // On tablets the close icon is hidden, so the back-stack pop in initListener can only be
        // triggered on phones.
        if(getResources().getBoolean(R.bool.isTablet)) {
            close.setVisibility(View.GONE);
        }
    }

    private void initListener() {

        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               // Unlike a single pop, this removes every back-stack entry, not only the one that
               // added this fragment.
               getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
    }

    public void aggiornaGrafica(final Notifiche notifiche) {
        // The popup is dismissed only when isVisible reports true.
        if (cp != null && cp.isVisible())
            cp.dismiss();

        this.notifiche = notifiche;
        // An empty list shows the no-notifications label; the adapter is still replaced, so the
        // list is cleared.
        if (notifiche.getListaNotifiche().size() == 0)
            nessunNotifica.setVisibility(View.VISIBLE);
        else
            nessunNotifica.setVisibility(View.GONE);
        lista.setAdapter(new ListaNotificheAdapter(getActivity(), notifiche.getListaNotifiche()));
        // The listener captures the final parameter, so a tap at position looks up the entry at
        // that index in the list passed to this call, the same list the adapter shows.
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                HashMap<String, String> mappa = new HashMap<String, String>();

                if (cp != null && !cp.isAdded() && !cp.isVisible()) {
                    cp.setCancelable(false);
                    cp.show(getActivity().getSupportFragmentManager(), "CARICAMENTO_POPUP");
                }

                EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("NOTIFICHE OFF", notifiche.getListaNotifiche().get(position).get("titolo"), null, null).build());

                mappa.put("tipo", notifiche.getListaNotifiche().get(position).get("tipo"));
                // The action is sent as the fixed value "2" for every tap.
                mappa.put("azione", "2");
                mappa.put("id", notifiche.getListaNotifiche().get(position).get("id"));
                // The push ID is HTML-escaped before sending, for example & becomes &amp;.
                mappa.put("token", TextUtils.htmlEncode(Controllore.getInstance().ID_PUSH));
                // If no login token was ever stored, the literal default "token" is sent as
                // UserID.
                mappa.put("UserID", getActivity().getSharedPreferences("SUPER_PREFERENCES", Context.MODE_PRIVATE).getString("token", "token"));

                RequestParams params = new RequestParams(mappa);

                Chiamate.post(Controllore.getInstance().getConfig().get("pianificaVisione"), params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(String risposta) {

                        try {
                            // The popup is closed before parsing, so it goes away even when the
                            // reply cannot be parsed.
                            cp.dismiss();

                            // Only the second element of the pair, the message, is shown; pressing
                            // OK triggers a fresh notification fetch through the activity.
                            Pair<String, String> parsaResponse = ((SuperActivity) getActivity()).parsaResponse(risposta);

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(parsaResponse.second);
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((SuperActivity) getActivity()).chiamataNotifiche();
                                }
                            });
                            builder.create().show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Parse or display errors are routed to onFailure, so they get the
                            // same popup dismissal and error dialog as transport failures.
                            onFailure(e, risposta);
                        }

                    }

                    @Override
                    public void onFailure(Throwable errore, String messaggio) {

                        // The activity check comes after the dismissal, so the popup is closed
                        // even when no dialog can be shown.
                        cp.dismiss();
                        // the user may have left the screen while the request was out
                        if (getActivity() == null)
                            return;

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("Si sono verifiacti degli errori di rete.");
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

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

    /**
     * Lets a caller drop the loading popup without supplying data; it does nothing when the popup
     * is not visible.
     */
    public void cancellaCaricamento() {
        if (cp != null && cp.isVisible())
            cp.dismiss();
    }

}
