/*
 * Runs the tablet home screen: a tab bar and a settings menu switch content between a main and a
 * secondary fragment container, and a sync button drives an audio listener that follows what is
 * playing on TV. onCreate reads the stored token and shows either the login fragments or the home
 * tab. Detector payloads arrive in onNewEvent, which fetches the schedule when a new content id
 * appears. On each timestamp, cercaTimeStemp picks the matching entry and chiamaWeb shows it as
 * web fragments or as a separate activity. The aggiorna* callbacks push fresh server data into the
 * header and into whichever fragment is on screen, and sync state lives in idCorrente,
 * eventoCorrente, linkCorrente, currentPosition and two static flags.
 */
package it.peldatra.deagostini;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.pelvivex.syncnow.AwmSyncDetectorListener.PayloadEvent;
import com.pelvivex.syncnow.AwmSyncDetectorListener.PayloadType;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.peldatra.deagostini.audiocapture.Ascoltatore;
import it.peldatra.deagostini.audiocapture.OnNewEventListener;
import it.peldatra.deagostini.fragment.FragmentClassifica;
import it.peldatra.deagostini.fragment.FragmentCredits;
import it.peldatra.deagostini.fragment.FragmentGiochi;
import it.peldatra.deagostini.fragment.FragmentHome;
import it.peldatra.deagostini.fragment.FragmentHomeSecondario;
import it.peldatra.deagostini.fragment.FragmentNotifiche;
import it.peldatra.deagostini.fragment.FragmentTV;
import it.peldatra.deagostini.fragment.FragmentUploadWeb;
import it.peldatra.deagostini.fragment.FragmentWeb;
import it.peldatra.deagostini.fragment.FragmentWebSecondario;
import it.peldatra.deagostini.fragment.dialog.CambiaPasswordDialog;
import it.peldatra.deagostini.fragment.dialog.ModificaDatiGenitoreDialog;
import it.peldatra.deagostini.fragment.registrazione.LoginSecondario;
import it.peldatra.deagostini.fragment.registrazione.RegistrazioneTabletSecondario;
import it.peldatra.deagostini.fragment.registrazione.ScegliLoginTabletSecondario;
import it.peldatra.deagostini.fragment.smartphone.registrazione.DatiPersonaliSmartphoneUno;
import it.peldatra.deagostini.fragment.smartphone.registrazione.RegistrazioneSmartphoneZero;
import it.peldatra.deagostini.fragment.smartphone.registrazione.ScegliLoginSmartphone;
import it.peldatra.deagostini.oggetti.Epg;
import it.peldatra.deagostini.oggetti.Evento;
import it.peldatra.deagostini.oggetti.Notifiche;
import it.peldatra.deagostini.oggetti.OggettoClassifica;
import it.peldatra.deagostini.oggetti.OggettoHome;
import it.peldatra.deagostini.oggetti.OggettoMessage;
import it.peldatra.deagostini.oggetti.OggettoStatus;
import it.peldatra.deagostini.oggetti.TimeStamp;
import it.peldatra.deagostini.tools.AnyTextView;
import it.peldatra.deagostini.tools.Chiamate;
import it.peldatra.deagostini.tools.Controllore;
import it.peldatra.deagostini.tools.Parser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Registers itself with Ascoltatore as the OnNewEventListener, so detector payloads come back into
 * onNewEvent. It overrides the inherited aggiorna*, logOut and buttaBackstack hooks to refresh
 * this layout.
 */
public class HomeTablet extends SuperActivity implements OnNewEventListener {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so the
     * sync click can be repeated once the microphone is granted.
     */
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO_TABLET = 1235;
    /**
     * Count of unidentified detector payloads in the current streak. It is static, so it is shared
     * by every instance and survives recreation of the activity. It goes back to 0 when a content
     * id or timestamp is recognised or when sync is stopped.
     */
    private static int NUMERO_ERRORI = 0;
    /**
     * Static flag set once VideoActivity has been launched for an eventID 13 entry, so repeated 13
     * entries do not open it again. Any other entry type, or stopping sync, clears it.
     */
    private static boolean stoVedendoVideo = false;
    private TextView buttonHome = null;
    private TextView buttonInTV = null;
    private TextView buttonClassifica = null;
    private TextView buttonPremi = null;
    private TextView username = null;
    private AnyTextView textviewRegistrati = null;
    private ImageView menu = null;
    private TextView numeroStelline = null;
    private AnyTextView textSync = null;
    private ImageView guida = null;
    private LinearLayout contenitoreMenu = null;
    private LinearLayout registrati = null;
    private LinearLayout DatiPersonali = null;
    private LinearLayout datiGenitore = null;
    private LinearLayout notifiche = null;
    private LinearLayout logOut = null;
    private LinearLayout credits = null;
    private ImageView sfondo = null;
    private ImageView startSync = null;
    private ImageView avatar = null;
    private ImageView frecceSync = null;
    private ImageView startSyncOn = null;
    /**
     * Bars hidden for fullscreen entries by nascondiBarre and shown again by mostraBarre.
     */
    private View barraAlta;
    private View barraBassa;
    private View barraLaterale;
    private View barraSecondoFragment;
    private Typeface fontBold, fontSemiBold;
    /**
     * Public flag raised when an eventID 12 entry is shown. While it is true, cercaTimeStemp asks
     * the user before replacing the screen instead of switching straight away.
     */
    public boolean giocoInCorso = false;
    /**
     * Link of the last entry shown. chiamaWeb skips entries whose link equals it, ignoring case,
     * so an entry reported on every timestamp is loaded only once.
     */
    private String linkCorrente = "";
    /**
     * Created on the first tap of the sync button rather than in onCreate; clickMessage relies on
     * it already existing.
     */
    private Ascoltatore ascoltatore = null;
    /**
     * Content id whose schedule has been requested, with 0 meaning none. It is set before the
     * request finishes, so further payloads with the same id do not fetch again.
     */
    private long idCorrente = 0;
    /**
     * Schedule parsed from the events response. It is null until the first response arrives, and
     * timestamps are ignored while it is null.
     */
    private Evento eventoCorrente = null;
    /**
     * Prompt kept while it is open and built anew otherwise, so its buttons use the schedule list
     * of the call that shows it.
     */
    private AlertDialog cambiaEvento = null;
    /**
     * Kept so that a tap can check with isAdded and isVisible whether this dialog is already open.
     */
    private ModificaDatiGenitoreDialog datiGenDialog = null;
    private CambiaPasswordDialog cambiaPassDialog = null;
    private LinearLayout cambiaPassword = null;
    private ImageView imageSfondoSecondario = null;
    /**
     * True when a later schedule position was reached during a game and the prompt has not yet
     * been answered; it gates showing cambiaEvento.
     */
    private boolean abilitaPopUp = false;
    /**
     * Highest schedule index reached so far; cercaTimeStemp only ever raises it.
     */
    private int currentPosition = 0;
    /**
     * Nickname from the last home update, appended to the partecipa link.
     */
    private String nick = "";
    private ImageView menuBadge;
    private ImageView menuBadgeTxt;
    /**
     * Last numeric status from aggiornaStatus, sent as stato in the partecipa link.
     */
    private int state = 0;
    private LinearLayout partecipa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, because the platform refuses
        // window features once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_home);
        // init must run first: the listeners attached next use the views it looks up, and the menu
        // item handlers call the menu view.
        init();
        initMenuElements();
        initListener();
        initMenuElementsListener();
        // Typefaces are loaded before buttonHome.performClick below, whose handler applies
        // fontBold and fontSemiBold.
        initTypeFace();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Created here so the cambiaPassword handler has an instance to test with isAdded on its
        // first tap; datiGenDialog is created in init for the same reason.
        cambiaPassDialog = new CambiaPasswordDialog();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        SharedPreferences prefs = getSharedPreferences("SUPER_PREFERENCES", Context.MODE_PRIVATE);
        // A missing token reads as the NON_LOGGATO default, so a device that never logged in and
        // an explicit logged-out value take the same branch.
        String token = prefs.getString("token", "NON_LOGGATO");
        if (token.equalsIgnoreCase("NON_LOGGATO")) {
            getSupportFragmentManager().beginTransaction().replace(R.id.contenitore_fragment_principale,
                    new ScegliLoginSmartphone()).commit();
            getSupportFragmentManager().beginTransaction().replace(R.id.contenitore_fragment_secondario,
                    new ScegliLoginTabletSecondario()).commit();
            // Logged out: tabs are hidden and the sync, menu and guide buttons disabled until a
            // status update calls sbloccaPulsanti.
            bloccaPulsanti();
        } else {
            sbloccaPulsanti();
            // Applies the status already held by Controllore. aggiornaStatus also clears the back
            // stack and installs the home fragments.
            if (Controllore.getInstance().getStatus() != null) {
                aggiornaStatus(Controllore.getInstance().getStatus(), false);
            }
            // Runs the home tab handler, which loads the home pair of fragments and highlights
            // that tab.
            buttonHome.performClick();
        }
    }

    /**
     * Only forwards to the default handling.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Looks up the settings menu entries. It must run before initMenuElementsListener and
     * aggiornaStatus, which both use them.
     */
    private void initMenuElements() {
        textviewRegistrati = (AnyTextView) findViewById(R.id.text_registrati);
        registrati = (LinearLayout) findViewById(R.id.registrati);
        DatiPersonali = (LinearLayout) findViewById(R.id.dati_personali);
        logOut = (LinearLayout) findViewById(R.id.logout);
        datiGenitore = (LinearLayout) findViewById(R.id.dati_genitore);
        cambiaPassword = (LinearLayout) findViewById(R.id.cambia_password);
        credits = (LinearLayout) findViewById(R.id.credits);
        notifiche = (LinearLayout) findViewById(R.id.notifiche);
        partecipa = (LinearLayout) findViewById(R.id.partecipa);
    }

    /**
     * Each menu entry opens its screen and then toggles the menu through menu.performClick; while
     * the panel is visible, that toggle fades it out.
     */
    private void initMenuElementsListener() {
        notifiche.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Pushed on the back stack, so Back returns to the previous main fragment; the
            	// secondary container is left unchanged.
            	getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.contenitore_fragment_principale, new FragmentNotifiche()).commit();
                menu.performClick();
            }
        });
        partecipa.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	OggettoStatus status = Controllore.getInstance().getStatus();
            	// With a status known, the query becomes for example ?stato=5&nickname=abc for
            	// state 5 and nick abc. Without a status it is just ?. nick is URL-encoded.
            	StringBuilder strBuilder = new StringBuilder("?");
            	if(status != null){
            		strBuilder.append("stato=" + state);
            		try {
            			strBuilder.append("&nickname=" + URLEncoder.encode(nick, "UTF-8"));
            		} catch (UnsupportedEncodingException e) {
            			e.printStackTrace();
            		}
            	}
            	FragmentUploadWeb frag = new FragmentUploadWeb();
            	frag.setLink(Controllore.getInstance().getConfig().get("partecipa") + strBuilder.toString(), true, false, false);
                // Swapped in the way a tab is, without the back stack, so all four tabs are set
                // back to the unselected look.
                cambiaFragment(frag, new FragmentHomeSecondario());
                buttonHome.setTextColor(Color.WHITE);
                buttonInTV.setTextColor(Color.WHITE);
                buttonClassifica.setTextColor(Color.WHITE);
                buttonPremi.setTextColor(Color.WHITE);
                buttonHome.setTypeface(fontSemiBold);
                buttonInTV.setTypeface(fontSemiBold);
                buttonClassifica.setTypeface(fontSemiBold);
                buttonPremi.setTypeface(fontSemiBold);
                imageSfondoSecondario.setVisibility(View.GONE);
                menu.performClick();
            }
        });
        credits.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentCredits f = new FragmentCredits();
                f.setLink(Controllore.getInstance().getConfig().get("credits"), false, false, false);
                getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.contenitore_fragment_principale, f).commit();
                menu.performClick();
            }
        });
        datiGenitore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a fresh dialog only if the current instance is neither added nor visible,
                // so a second tap while it is open does nothing.
                if (!datiGenDialog.isAdded() && !datiGenDialog.isVisible()) {
                    datiGenDialog = new ModificaDatiGenitoreDialog();
                    datiGenDialog.show(getSupportFragmentManager(), "DATI_GENITORE_DIALOG");
                }
                menu.performClick();
            }
        });
        registrati.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RegistrazioneSmartphoneZero f = new RegistrazioneSmartphoneZero();
                getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.contenitore_fragment_principale, f).commit();
                menu.performClick();
            }
        });
        DatiPersonali.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.contenitore_fragment_principale, new DatiPersonaliSmartphoneUno()).commit();
                menu.performClick();
            }
        });
        cambiaPassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard as the parent-data dialog, so only one password dialog is open at a
                // time.
                if (!cambiaPassDialog.isAdded() && !cambiaPassDialog.isVisible()) {
                    cambiaPassDialog = new CambiaPasswordDialog();
                    cambiaPassDialog.show(getSupportFragmentManager(), "CAMBIA_PASS_DIALOG");
                }
                menu.performClick();
            }
        });
        logOut.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout asks for confirmation, and only Ok calls chiamataLogOut. The menu toggle
                // at the end runs straight away, while the dialog is still showing.
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeTablet.this);
                builder.setMessage("Sei sicuro di voler effettuare il logout?");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        chiamataLogOut();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                menu.performClick();
            }
        });
    }

    /**
     * Both fonts are read from assets: the selected tab uses fontBold and the other tabs use
     * fontSemiBold.
     */
    private void initTypeFace() {
        fontBold = Typeface.createFromAsset(getAssets(), "fonts/boris_black_bloxx.ttf");
        fontSemiBold = Typeface.createFromAsset(getAssets(), "fonts/SourceSansPro-Semibold.ttf");
    }

    /**
     * Wires the guide, the four tabs, the menu toggle and the sync button. Every tab handler
     * follows one pattern: swap the main fragment, reset the secondary one to
     * FragmentHomeSecondario, and restyle all four tabs.
     */
    private void initListener() {
        guida.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeTablet.this, GuidaActivity.class));
            }
        });
        buttonHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cambiaFragment(new FragmentHome(), new FragmentHomeSecondario());
                // The selected tab gets the highlight color and the bold font; the other three are
                // set back to white and semibold.
                buttonHome.setTextColor(Color.parseColor("#fcbf58"));
                buttonInTV.setTextColor(Color.WHITE);
                buttonClassifica.setTextColor(Color.WHITE);
                buttonPremi.setTextColor(Color.WHITE);
                // imageSfondoSecondario is hidden on every tab change.
                imageSfondoSecondario.setVisibility(View.GONE);
                buttonHome.setTypeface(fontBold);
                buttonInTV.setTypeface(fontSemiBold);
                buttonClassifica.setTypeface(fontSemiBold);
                buttonPremi.setTypeface(fontSemiBold);
            }
        });
        buttonInTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cambiaFragment(new FragmentTV(), new FragmentHomeSecondario());
                buttonHome.setTextColor(Color.WHITE);
                buttonInTV.setTextColor(Color.parseColor("#fcbf58"));
                buttonClassifica.setTextColor(Color.WHITE);
                buttonPremi.setTextColor(Color.WHITE);
                buttonHome.setTypeface(fontSemiBold);
                buttonInTV.setTypeface(fontBold);
                buttonClassifica.setTypeface(fontSemiBold);
                buttonPremi.setTypeface(fontSemiBold);
                imageSfondoSecondario.setVisibility(View.GONE);
            }
        });
        buttonClassifica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cambiaFragment(new FragmentClassifica(), new FragmentHomeSecondario());
                buttonHome.setTextColor(Color.WHITE);
                buttonInTV.setTextColor(Color.WHITE);
                buttonClassifica.setTextColor(Color.parseColor("#fcbf58"));
                buttonPremi.setTextColor(Color.WHITE);
                buttonHome.setTypeface(fontSemiBold);
                buttonInTV.setTypeface(fontSemiBold);
                buttonClassifica.setTypeface(fontBold);
                buttonPremi.setTypeface(fontSemiBold);
                imageSfondoSecondario.setVisibility(View.GONE);
            }
        });
        buttonPremi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	FragmentGiochi frag = new FragmentGiochi();
            	// The games page link comes from the config map under giochi.
            	frag.setLink(Controllore.getInstance().getConfig().get("giochi"),true, false, false);
                cambiaFragment(frag, new FragmentHomeSecondario());
                buttonHome.setTextColor(Color.WHITE);
                buttonInTV.setTextColor(Color.WHITE);
                buttonClassifica.setTextColor(Color.WHITE);
                buttonPremi.setTextColor(Color.parseColor("#fcbf58"));
                buttonHome.setTypeface(fontSemiBold);
                buttonInTV.setTypeface(fontSemiBold);
                buttonClassifica.setTypeface(fontSemiBold);
                buttonPremi.setTypeface(fontBold);
                imageSfondoSecondario.setVisibility(View.GONE);
            }
        });
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing: the panel stays visible while it fades out and is set GONE only when
                // the animation ends, otherwise the fade would not be seen.
                if (contenitoreMenu.getVisibility() == View.VISIBLE) {
                    Animation anim = AnimationUtils.loadAnimation(HomeTablet.this, android.R.anim.fade_out);
                    anim.setAnimationListener(new AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            contenitoreMenu.setVisibility(View.GONE);
                        }
                    });
                    contenitoreMenu.startAnimation(anim);
                } else {
                    // Opening sends an analytics event, then shows the panel with a fade-in.
                    EasyTracker easyTracker = EasyTracker.getInstance(HomeTablet.this);
                    easyTracker.send(MapBuilder
                            .createEvent("ACCESSO AREA",
                                    "IMPOSTAZIONI",
                                    null, // Event label
                                    null) // Event value
                            .build()
                    );
                    contenitoreMenu.setVisibility(View.VISIBLE);
                    Animation anim = AnimationUtils.loadAnimation(HomeTablet.this, android.R.anim.fade_in);
                    contenitoreMenu.startAnimation(anim);
                }
            }
        });
        startSync.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns false and requests the permission when it is missing; the grant callback
                // then repeats this click.
                if(checkMicrophoneIsActive()) {
                    // Created lazily and kept for the life of the activity, with this activity as
                    // its event listener.
                    if (ascoltatore == null) {
                        ascoltatore = new Ascoltatore();
                        ascoltatore.setOnNewEventListener(HomeTablet.this);
                    }
                    // The button toggles: while listening it stops and clears all sync state,
                    // otherwise it goes through chiamataMessage to start.
                    if (ascoltatore.isListening()) {
                        textSync.setText(getResources().getString(R.string.premi_il_pulsante_e_connettiti_a_super_));
                        ascoltatore.stopAnalyze();
                        // Clearing idCorrente, eventoCorrente and linkCorrente makes the next
                        // session fetch and show content again, even for the same id or link;
                        // the game flag and position go back too, so no stale game holds it.
                        idCorrente = 0;
                        eventoCorrente = null;
                        stoVedendoVideo = false;
                        linkCorrente = "";
                        giocoInCorso = false;
                        currentPosition = 0;
                        NUMERO_ERRORI = 0;
                        startSync.setImageResource(R.drawable.sync_button_off);
                        startSyncOn.setAnimation(null);
                        startSyncOn.clearAnimation();
                        startSyncOn.setVisibility(View.GONE);
                        frecceSync.clearAnimation();
                        frecceSync.setImageResource(R.drawable.sync_arrows_off);
                        // If a synced web page is on screen, the back stack is emptied and the
                        // secondary container is reset to the home panel.
                        Fragment f = getSupportFragmentManager().findFragmentById(R.id.contenitore_fragment_principale);
                        if (f instanceof FragmentWeb) {
                            buttaBackstack();
                            getSupportFragmentManager().beginTransaction().replace(R.id.contenitore_fragment_secondario, new FragmentHomeSecondario()).commit();
                        }
                        // Tabs, guide and menu were disabled by clickMessage while listening.
                        setNavigazioneAbilitata(true);
                    } else {
                        chiamataMessage();
                    }
                }
            }
        });
    }

    /**
     * Returns true only when RECORD_AUDIO is already granted. Otherwise it requests the permission
     * and returns false, and both rationale branches make the same request.
     */
    private Boolean checkMicrophoneIsActive(){
        Boolean isActive;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO_TABLET);

                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO_TABLET);
                }
            isActive = false;
        } else {
            isActive = true;
        }
        return isActive;
    }

    /**
     * For the microphone request code, a grant repeats the sync click, while a denial or a
     * cancelled request with empty results shows a toast. Other codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO_TABLET: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSync.performClick();
                } else {
                    Toast.makeText(this, "Non è possibile utilizzare il microfono", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Pops every back stack entry at once, using a null name with POP_BACK_STACK_INCLUSIVE, and
     * runs synchronously. It is skipped when the stack is empty.
     */
    @Override
    public void buttaBackstack() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Finds the header, tabs, sync controls and bars, and starts with the menu panel hidden.
     */
    private void init() {
        datiGenDialog = new ModificaDatiGenitoreDialog();
        buttonHome = (TextView) findViewById(R.id.home_btn);
        buttonInTV = (TextView) findViewById(R.id.in_tv_btn);
        buttonClassifica = (TextView) findViewById(R.id.classifica_btn);
        buttonPremi = (TextView) findViewById(R.id.premi_btn);
        username = (TextView) findViewById(R.id.username);
        numeroStelline = (TextView) findViewById(R.id.numero_stelline);
        menu = (ImageView) findViewById(R.id.menu);
        menuBadge = (ImageView) findViewById(R.id.menu_badge);
        menuBadgeTxt = (ImageView) findViewById(R.id.menu_badge_txt);
        contenitoreMenu = (LinearLayout) findViewById(R.id.linear_menu);
        sfondo = (ImageView) findViewById(R.id.sfondo_app);
        startSync = (ImageView) findViewById(R.id.start_sync);
        contenitoreMenu.setVisibility(View.GONE);
        avatar = (ImageView) findViewById(R.id.avatar);
        frecceSync = (ImageView) findViewById(R.id.arrow_sync);
        imageSfondoSecondario = (ImageView) findViewById(R.id.sfondo_secondario);
        guida = (ImageView) findViewById(R.id.guida_btn);
        startSyncOn = (ImageView) findViewById(R.id.syncon);
        textSync = (AnyTextView) findViewById(R.id.text_sync);
        barraAlta = findViewById(R.id.barra_alta);
        barraBassa = findViewById(R.id.barra_bassa);
        barraSecondoFragment = findViewById(R.id.barra_contenitore_secondo_fragment);
        barraLaterale = findViewById(R.id.barra_laterale_piccola);
        // Boolean.parseBoolean is true only for the text true in any case. A missing key gives
        // null and therefore false, which hides the badge.
        if (Boolean.parseBoolean(Controllore.getInstance().getConfig().get("partecipa_active"))) {
            menuBadge.setVisibility(View.VISIBLE);
            menuBadgeTxt.setVisibility(View.VISIBLE);
        } else {
            menuBadge.setVisibility(View.GONE);
            menuBadgeTxt.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the main container without using the back stack, so switching tabs does not pile up
     * entries. The secondary container is replaced in its own transaction, and only when
     * secondario is not null.
     */
    protected void cambiaFragment(Fragment primario, Fragment secondario) {
        getSupportFragmentManager().beginTransaction().replace(R.id.contenitore_fragment_principale, primario).commit();
        if (secondario != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.contenitore_fragment_secondario, secondario).commit();
        }
    }

    /**
     * Clears the header, shows the login fragments in both containers, and stops the listener if
     * it is running.
     */
    @Override
    protected void logOut() {
        // A running listener stops first through the sync button, which also resets the sync
        // state; the login panes replace what its stop puts back.
        if (ascoltatore != null) {
            if (ascoltatore.isListening()) {
                startSync.performClick();
            }
        }
        username.setText("");
        numeroStelline.setText("");
        avatar.setImageResource(R.drawable.avatar_default);
        getSupportFragmentManager().beginTransaction().replace(R.id.contenitore_fragment_principale,
                new ScegliLoginSmartphone()).commit();
        getSupportFragmentManager().beginTransaction().replace(R.id.contenitore_fragment_secondario,
                new ScegliLoginTabletSecondario()).commit();
    }

    @Override
    protected void onDestroy() {
        // A listener still running would keep recording for a home that is gone.
        if (ascoltatore != null && ascoltatore.isListening()) {
            ascoltatore.stopAnalyze();
        }
        super.onDestroy();
    }

    /**
     * Stores the nickname for the partecipa link, fills the header and saves id and nickname in
     * preferences. It then refreshes the home fragments only if they are currently in their
     * containers.
     */
    @Override
    public void aggiornaHome(OggettoHome obj) {
    	nick = obj.get("nickname");
        username.setText(obj.get("nickname"));
        numeroStelline.setText(obj.get("stelline"));
        String urlSfondo = Controllore.getInstance().getReload().getBackground().get("link");
        // The background is replaced only when the reload's link is non-empty and its active flag
        // parses as true.
        if (urlSfondo.length() > 0 && Boolean.parseBoolean(Controllore.getInstance().getReload().getBackground().get("active"))) {
            ImageLoader.getInstance().displayImage(urlSfondo, sfondo, Controllore.options);
        }
        SharedPreferences.Editor editor = getSharedPreferences("SUPER_PREFERENCES",
                Context.MODE_PRIVATE).edit();
        editor.putString("id", obj.get("id"));
        editor.putString("user", obj.get("nickname"));
        // commit writes synchronously and returns whether the write succeeded, unlike apply.
        editor.commit();
        if (obj.get("avatar") != null && !obj.get("avatar").equalsIgnoreCase("")) {
            ImageLoader.getInstance().displayImage(obj.get("avatar"), avatar, Controllore.options);
        }
        // Data for fragments that are not on screen is dropped. FragmentHome receives the large
        // image of the first program in the list.
        Fragment principale = getSupportFragmentManager().findFragmentById(R.id.contenitore_fragment_principale);
        Fragment secondario = getSupportFragmentManager().findFragmentById(R.id.contenitore_fragment_secondario);
        if (principale != null && principale instanceof FragmentHome) {
            ((FragmentHome) principale).aggiornaGrafica(obj.getListaProgram().getFirst().getProgrammaAssociato().get("immagineGrande"));
        }
        if (secondario != null && secondario instanceof FragmentHomeSecondario) {
            ((FragmentHomeSecondario) secondario).aggiornaGrafica(obj);
        }
    }

    @Override
    protected void aggiornaEpg(Epg epg) {
        // The header always updates; the programme guide reaches FragmentTV only while it is the
        // main fragment.
        username.setText(epg.get("nickname"));
        numeroStelline.setText(epg.get("stelline"));
        Fragment principale = getSupportFragmentManager().findFragmentById(R.id.contenitore_fragment_principale);
        if (principale != null && principale instanceof FragmentTV) {
            ((FragmentTV) principale).aggiornaGrafica(epg);
        }
    }

    @Override
    public void onNewEvent(PayloadEvent event) {
        Log.d("POLDO", "OnNewIntent");
        Log.d("POLDO", "contentId: " + event.contentID);
        Log.d("POLDO", "idCorrente: " + idCorrente);
        // Both unidentified payload types add to the error streak.
        if (PayloadType.TYPE_NOT_IDENTIFIED == event.payloadType) {
            NUMERO_ERRORI++;
        } else if (PayloadType.TYPE_MARKED_BUT_NOT_IDENTIFIED == event.payloadType) {
            NUMERO_ERRORI++;
        }
        // Because the test is for equality, the warning shows once per streak, on the fifth
        // failure. Later failures keep counting without another dialog until something resets the
        // count.
        if (NUMERO_ERRORI == 5) {
            // UI work in this method is posted with runOnUiThread, so it runs on the main thread
            // whichever thread delivers the event.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeTablet.this);
                    builder.setTitle("Errore connessione");
                    builder.setMessage("Potresti essere troppo lontano dal televisore oppure l'audio potrebbe essere troppo basso");
                    builder.setPositiveButton("OK", null);
                    builder.create().show();
                }
            });
        }
        // -1 means no content id. A different id resets the error streak, marks the button as
        // synced and starts a new schedule request.
        if (event.contentID != PayloadEvent.VALUE_NOT_DEFINED && event.contentID != idCorrente) {
            NUMERO_ERRORI = 0;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textSync.setText("Sei connesso! Super contenuti in arrivo!");
                    frecceSync.clearAnimation();
                    frecceSync.setImageResource(R.drawable.sync_arrows);
                    startSyncOn.setImageResource(R.drawable.sync_button_synched);
                }
            });
            // Stored before the request, so payloads carrying the same id during the call are not
            // fetched twice. The old content's schedule is dropped, so none of it is matched meanwhile.
            idCorrente = event.contentID;
            eventoCorrente = null;
            HashMap<String, String> mappa = new HashMap<String, String>();
            // The stored token, or the literal text token when none is saved, is sent as the
            // UserID parameter.
            mappa.put("UserID", getSharedPreferences("SUPER_PREFERENCES", Context.MODE_PRIVATE).getString("token", "token"));
            RequestParams params = new RequestParams(mappa);
            // In the events URL template from config, [id] is replaced by the content id and
            // [time] by 0. For example, content id 42 turns [id] into 42.
            Chiamate.get(Controllore.getInstance().getConfig().get("events").replace("[id]", idCorrente + "").replace("[time]", "0"), params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    try {
                        Log.d("POLDO", "CHIAMATA");
                        // On a parse error the id goes back to 0 as on a failure, so the next
                        // payload retries.
                        eventoCorrente = Parser.getInstance().parsaListaEventi(response);
                        Log.d("POLDO", "DIMENSIONE: " + eventoCorrente.getListaTimeStamp().size());
                    } catch (Exception e) {
                        e.printStackTrace();
                        idCorrente = 0;
                    }
                }

                @Override
                public void onFailure(Throwable throwable, String response) {
                    // Resetting to 0 lets the next payload with the same id retry the request.
                    idCorrente = 0;
                }
            });
        }
        // Timestamps are used only once the schedule of the current content id is loaded.
        if (event.timeStamp != PayloadEvent.VALUE_NOT_DEFINED && eventoCorrente != null) {
            Log.d("POLDO", "CERCA TIMESTAMP");
            NUMERO_ERRORI = 0;
            cercaTimeStemp((int) event.timeStamp);
        }
    }

    /**
     * Walks the schedule for the entry whose interval, from the time of i up to the time of i + 1,
     * holds timestamp; reaching the last entry selects it without any time check. Example: with
     * times 0, 30 and 60, timestamp 45 picks index 1 and timestamp 90 picks index 2. An empty list
     * does nothing.
     */
    private void cercaTimeStemp(int timestamp) {
        final LinkedList<TimeStamp> listaTimestamp = eventoCorrente.getListaTimeStamp();
        for (int i = 0; i < listaTimestamp.size(); i++) {
            String tempoOggetto = listaTimestamp.get(i).get("time");
            // True only for the last index, size - 1, so get(i + 1) below never runs past the end.
            if (i > listaTimestamp.size() - 2) {
                // currentPosition only moves forward, and the prompt is armed only when a new,
                // later position is reached during a game.
                if (currentPosition < i) {
                    currentPosition = i;
                    if (giocoInCorso) {
                        abilitaPopUp = true;
                    }
                }
                Log.d("POLDO", "A3 " + giocoInCorso);
                // With no game running the entry is shown at once; during a game the player is
                // asked before leaving it.
                if (!giocoInCorso) {
                    chiamaWeb(listaTimestamp.get(i));
                } else {
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(HomeTablet.this);
                            builder.setMessage("Sta arrivando un nuovo evento, vuoi visualizzarlo?");
                            builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Shows the entry at currentPosition at the moment of the
                                    // click, which may be later than the entry that raised the
                                    // prompt.
                                    chiamaWeb(listaTimestamp.get(currentPosition));
                                    giocoInCorso = false;
                                    abilitaPopUp = false;
                                }
                            });
                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    abilitaPopUp = false;
                                    // Declining resumes the paused game on the web fragment.
                                    Fragment current = getSupportFragmentManager().findFragmentById(R.id.contenitore_fragment_principale);
                                    if (current != null && current instanceof FragmentWeb) {
                                        ((FragmentWeb) current).riprendiGioco();
                                    }
                                }
                            });
                            // The dialog is not cancellable, so it has to be answered with one of
                            // its buttons.
                            if (cambiaEvento == null || !cambiaEvento.isShowing()) {
                                cambiaEvento = builder.create();
                                cambiaEvento.setCancelable(false);
                            }
                            // Shown only if it is not already open and the prompt is armed.
                            // Showing it also pauses the game on the web fragment.
                            if (!cambiaEvento.isShowing() && abilitaPopUp) {
                                cambiaEvento.show();
                                Fragment current = getSupportFragmentManager().findFragmentById(R.id.contenitore_fragment_principale);
                                if (current != null && current instanceof FragmentWeb) {
                                    ((FragmentWeb) current).stoppaGioco();
                                }
                            }
                        }
                    });
                }
                // Stops at the last entry whatever the timestamp is.
                break;
            }
            String tempoOggettoSeguente = listaTimestamp.get(i + 1).get("time");
            Log.d("POLDO", "A1");
            // Times are parsed as ints, so a non-numeric time makes Integer.parseInt throw.
            if (timestamp >= Integer.parseInt(tempoOggetto) && timestamp < Integer.parseInt(tempoOggettoSeguente)) {
                Log.d("POLDO", "A2");
                if (currentPosition < i) {
                    currentPosition = i;
                    if (giocoInCorso) {
                        abilitaPopUp = true;
                    }
                }
                Log.d("POLDO", "A3 " + giocoInCorso);
                if (!giocoInCorso) {
                    chiamaWeb(listaTimestamp.get(i));
                } else {
                    // Same prompt logic as in the last-entry branch above.
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(HomeTablet.this);
                            builder.setMessage("Sta arrivando un nuovo evento, vuoi visualizzarlo?");
                            builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    chiamaWeb(listaTimestamp.get(currentPosition));
                                    giocoInCorso = false;
                                    abilitaPopUp = false;
                                }
                            });
                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    abilitaPopUp = false;
                                    Fragment current = getSupportFragmentManager().findFragmentById(R.id.contenitore_fragment_principale);
                                    if (current != null && current instanceof FragmentWeb) {
                                        ((FragmentWeb) current).riprendiGioco();
                                    }
                                }
                            });
                            if (cambiaEvento == null || !cambiaEvento.isShowing()) {
                                cambiaEvento = builder.create();
                                cambiaEvento.setCancelable(false);
                            }
                            if (!cambiaEvento.isShowing() && abilitaPopUp) {
                                cambiaEvento.show();
                                Fragment current = getSupportFragmentManager().findFragmentById(R.id.contenitore_fragment_principale);
                                if (current != null && current instanceof FragmentWeb) {
                                    ((FragmentWeb) current).stoppaGioco();
                                }
                            }
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Turns a schedule entry into what is shown: it first restores the sync indicator. A blank
     * entry then clears synced content, while an entry with a new link opens an activity or web
     * fragments depending on its eventID.
     */
    private void chiamaWeb(final TimeStamp oggettoTimeStampSecondScreen) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startSyncOn.setAnimation(null);
                startSyncOn.clearAnimation();
                startSyncOn.setVisibility(View.VISIBLE);
                frecceSync.clearAnimation();
                frecceSync.setImageResource(R.drawable.sync_arrows);
            }
        });
        // Blank is false unless the field parses as true.
        if (!Boolean.parseBoolean(oggettoTimeStampSecondScreen.get("blank"))) {
            // When the link matches the last one shown nothing more happens, so repeated
            // timestamps within one entry do not reload it.
            if (!oggettoTimeStampSecondScreen.get("link").equalsIgnoreCase(linkCorrente)) {
                linkCorrente = oggettoTimeStampSecondScreen.get("link");
                // eventID 12 marks a game in progress for cercaTimeStemp.
                if (oggettoTimeStampSecondScreen.get("eventID").equalsIgnoreCase("12")) {
                    giocoInCorso = true;
                }
                if (oggettoTimeStampSecondScreen.get("eventID").equalsIgnoreCase("15")) {
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // When a web fragment is shown, two back stack pops are queued before
                            // IncomingCallActivity starts in portrait with the entry as an extra.
                            if (getSupportFragmentManager().findFragmentById(R.id.contenitore_fragment_principale) instanceof FragmentWeb) {
                                getSupportFragmentManager().popBackStack();
                                getSupportFragmentManager().popBackStack();
                            }
                            Intent intent = new Intent(HomeTablet.this, IncomingCallActivity.class);
                            intent.putExtra("OGGETTO", oggettoTimeStampSecondScreen);
                            intent.putExtra("orientation", 0);
                            startActivity(intent);
                        }
                    });
                } else if (oggettoTimeStampSecondScreen.get("eventID").equalsIgnoreCase("13") && !stoVedendoVideo) {
                    // The video is launched only while stoVedendoVideo was false, and its result
                    // comes back under request code 1000.
                    stoVedendoVideo = true;
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent inte = new Intent(HomeTablet.this, VideoActivity.class);
                            inte.putExtra("OGGETTO", oggettoTimeStampSecondScreen);
                            startActivityForResult(inte, 1000);
                        }
                    });
                } else {
                    // Any other entry clears the video flag, so a later eventID 13 can launch the
                    // video again.
                    stoVedendoVideo = false;
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textSync.setText("E' arrivato un Super contenuto per te.");
                            FragmentWeb webs = new FragmentWeb();
                            try {
                                // The token is URL-encoded and appended with &, so links are
                                // expected to already carry a query string. The setLink flags
                                // differ: eventID 12 sets the second flag, 9 sets the third, and
                                // other ids set none.
                                if (oggettoTimeStampSecondScreen.get("eventID").equalsIgnoreCase("12")) {
                                    webs.setLink(oggettoTimeStampSecondScreen.get("link") + "&token="
                                            + URLEncoder.encode(getSharedPreferences("SUPER_PREFERENCES", Context.MODE_PRIVATE).getString("token", "token"), "UTF-8"), false, true, false);
                                } else if (oggettoTimeStampSecondScreen.get("eventID").equalsIgnoreCase("9")) {
                                    webs.setLink(oggettoTimeStampSecondScreen.get("link") + "&token="
                                            + URLEncoder.encode(getSharedPreferences("SUPER_PREFERENCES", Context.MODE_PRIVATE).getString("token", "token"), "UTF-8"), false, false, true);
                                } else {
                                    webs.setLink(oggettoTimeStampSecondScreen.get("link") + "&token="
                                            + URLEncoder.encode(getSharedPreferences("SUPER_PREFERENCES", Context.MODE_PRIVATE).getString("token", "token"), "UTF-8"), false, false, false);
                                }
                            } catch (UnsupportedEncodingException e) {
                                // Java requires UTF-8 to be supported, so URLEncoder does not
                                // throw this for it.
                                e.printStackTrace();
                            }
                            // Fullscreen entries lock the orientation according to their portrait
                            // flag and hide the four bars; mostraBarre restores the bars.
                            if (Boolean.parseBoolean(oggettoTimeStampSecondScreen.get("fullscreen"))) {
                                System.out.println("POLDONE FULLSCREEN");
                                if (Boolean.parseBoolean(oggettoTimeStampSecondScreen.get("portrait"))) {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                    System.out.println("POLDONE PORTRAIT");
                                } else {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                    System.out.println("POLDONE LANDSCAPE");
                                }
                                nascondiBarre();
                            } else {
                                System.out.println("POLDONE NO FULLSCREEN");
                            }
                            // The main web fragment goes on the back stack. The secondary one,
                            // which receives the entry, does not.
                            FragmentWebSecondario webSecondario = new FragmentWebSecondario();
                            webSecondario.setTimeStamp(oggettoTimeStampSecondScreen);
                            getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.contenitore_fragment_principale, webs).commit();
                            getSupportFragmentManager().beginTransaction().replace(R.id.contenitore_fragment_secondario, webSecondario).commit();
                        }
                    });
                }
            }
        } else {
            // Blank entry: every synced page is popped and the secondary container returns to the
            // home panel. linkCorrente is cleared, so the same link arriving afterwards opens again.
            linkCorrente = "";
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.contenitore_fragment_secondario, new FragmentHomeSecondario()).commit();
        }
    }

    /**
     * Hides the top, bottom, side and secondary bars for fullscreen content.
     */
    protected void nascondiBarre() {
        barraAlta.setVisibility(View.GONE);
        barraBassa.setVisibility(View.GONE);
        barraSecondoFragment.setVisibility(View.GONE);
        barraLaterale.setVisibility(View.GONE);
    }

    /**
     * Public counterpart that makes visible again the bars hidden by nascondiBarre.
     */
    public void mostraBarre() {
        barraAlta.setVisibility(View.VISIBLE);
        barraBassa.setVisibility(View.VISIBLE);
        barraSecondoFragment.setVisibility(View.VISIBLE);
        barraLaterale.setVisibility(View.VISIBLE);
    }

    /**
     * Lets other code select the home tab through its click handler.
     */
    public void cliccaHome() {
        buttonHome.performClick();
    }

    /**
     * With entries on the back stack, Back pops one of them; with none, it asks before closing the
     * app.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            Fragment fSecondo = getSupportFragmentManager().findFragmentById(R.id.contenitore_fragment_secondario);
            // When the secondary container holds the registration or login panel, one extra entry
            // is popped first, so two entries go on a single Back.
            if (fSecondo instanceof RegistrazioneTabletSecondario || fSecondo instanceof LoginSecondario) {
                getSupportFragmentManager().popBackStackImmediate();
            }
            super.onBackPressed();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Vuoi chiudere l'app?");
            builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The listener is stopped and the button reset before finish when it is still
                    // running.
                    if (ascoltatore != null && ascoltatore.isListening()) {
                        ascoltatore.stopAnalyze();
                        startSync.setImageResource(R.drawable.sync_button_off);
                    }
                    finish();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    @Override
    protected void aggiornaClassifica(OggettoClassifica obj) {
        // Header and avatar always update; the ranking reaches FragmentClassifica only while it is
        // the main fragment.
        username.setText(obj.get("nickname"));
        numeroStelline.setText(obj.get("stelline"));
        if (obj.get("avatar") != null && !obj.get("avatar").equalsIgnoreCase("")) {
            ImageLoader.getInstance().displayImage(obj.get("avatar"), avatar, Controllore.options);
        }
        Fragment principale = getSupportFragmentManager().findFragmentById(R.id.contenitore_fragment_principale);
        if (principale != null && principale instanceof FragmentClassifica) {
            ((FragmentClassifica) principale).aggiornaGrafica(obj);
        }
    }

    /**
     * Toggles tabs, guide and menu together. The sync button is left enabled, so listening can
     * still be stopped.
     */
    public void setNavigazioneAbilitata(boolean abilita) {
        buttonHome.setEnabled(abilita);
        buttonClassifica.setEnabled(abilita);
        buttonInTV.setEnabled(abilita);
        buttonPremi.setEnabled(abilita);
        guida.setEnabled(abilita);
        menu.setEnabled(abilita);
    }

    /**
     * Logged-out lock: tabs are disabled and made invisible, and the sync, menu and guide buttons
     * are disabled.
     */
    public void bloccaPulsanti() {
        buttonClassifica.setEnabled(false);
        buttonHome.setEnabled(false);
        buttonInTV.setEnabled(false);
        buttonPremi.setEnabled(false);
        buttonClassifica.setVisibility(View.INVISIBLE);
        buttonHome.setVisibility(View.INVISIBLE);
        buttonInTV.setVisibility(View.INVISIBLE);
        buttonPremi.setVisibility(View.INVISIBLE);
        startSync.setEnabled(false);
        menu.setEnabled(false);
        guida.setEnabled(false);
    }

    /**
     * Reverse of bloccaPulsanti, called at the end of every aggiornaStatus.
     */
    public void sbloccaPulsanti() {
        buttonClassifica.setEnabled(true);
        buttonHome.setEnabled(true);
        buttonInTV.setEnabled(true);
        buttonPremi.setEnabled(true);
        startSync.setEnabled(true);
        menu.setEnabled(true);
        guida.setEnabled(true);
        buttonClassifica.setVisibility(View.VISIBLE);
        buttonHome.setVisibility(View.VISIBLE);
        buttonInTV.setVisibility(View.VISIBLE);
        buttonPremi.setVisibility(View.VISIBLE);
    }

    /**
     * Maps the numeric status to which menu entries are shown and to the label stored in
     * Controllore.statoUtente, then resets both containers to home. The switchFragment argument is
     * not read here.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void aggiornaStatus(OggettoStatus obj, boolean switchFragment) {
        String s = obj.get("status");
        // An empty status skips both the mapping and the fragment reset, but buttons are still
        // unlocked.
        if (s.length() > 0) {
        	// A non-numeric status makes Integer.parseInt throw.
        	state = Integer.parseInt(obj.get("status"));
            switch (Integer.parseInt(obj.get("status"))) {
                // Statuses 0 and 2 keep registration open and hide parent data, personal data and
                // password change.
                case 0:
                    datiGenitore.setVisibility(View.GONE);
                    registrati.setEnabled(true);
                    textviewRegistrati.setTextColor(Color.WHITE);
                    DatiPersonali.setVisibility(View.GONE);
                    cambiaPassword.setVisibility(View.GONE);
                    Controllore.getInstance().statoUtente = "TEMPORANEO";
                    break;
                // Statuses 1, 3 and 4 grey out and disable registration and show parent data and
                // personal data.
                case 1:
                    datiGenitore.setVisibility(View.VISIBLE);
                    registrati.setEnabled(false);
                    textviewRegistrati.setTextColor(Color.GRAY);
                    DatiPersonali.setVisibility(View.VISIBLE);
                    cambiaPassword.setVisibility(View.GONE);
                    Controllore.getInstance().statoUtente = "IN MODERAZIONE";
                    break;
                case 2:
                    datiGenitore.setVisibility(View.GONE);
                    registrati.setEnabled(true);
                    textviewRegistrati.setTextColor(Color.WHITE);
                    DatiPersonali.setVisibility(View.GONE);
                    cambiaPassword.setVisibility(View.GONE);
                    Controllore.getInstance().statoUtente = "MODERAZIONE RIFIUTATA";
                    break;
                case 3:
                    datiGenitore.setVisibility(View.VISIBLE);
                    registrati.setEnabled(false);
                    textviewRegistrati.setTextColor(Color.GRAY);
                    DatiPersonali.setVisibility(View.VISIBLE);
                    cambiaPassword.setVisibility(View.GONE);
                    Controllore.getInstance().statoUtente = "IN ACCETTAZIONE GENITORE";
                    break;
                case 4:
                    // Status 4 also shows the server message carried by the status.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(obj.get("message"));
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create().show();
                    datiGenitore.setVisibility(View.VISIBLE);
                    registrati.setEnabled(false);
                    textviewRegistrati.setTextColor(Color.GRAY);
                    DatiPersonali.setVisibility(View.VISIBLE);
                    cambiaPassword.setVisibility(View.GONE);
                    Controllore.getInstance().statoUtente = "GENITORE NON ACCETTATO";
                    break;
                // 5 is the only status that shows the password change entry.
                case 5:
                    datiGenitore.setVisibility(View.GONE);
                    registrati.setEnabled(false);
                    textviewRegistrati.setTextColor(Color.GRAY);
                    DatiPersonali.setVisibility(View.VISIBLE);
                    cambiaPassword.setVisibility(View.VISIBLE);
                    Controllore.getInstance().statoUtente = "REGISTRATO";
                    break;
                // Status 6 shows only personal data.
                case 6:
                    datiGenitore.setVisibility(View.GONE);
                    registrati.setEnabled(false);
                    textviewRegistrati.setTextColor(Color.GRAY);
                    DatiPersonali.setVisibility(View.VISIBLE);
                    cambiaPassword.setVisibility(View.GONE);
                    Controllore.getInstance().statoUtente = "REGISTRATO NON LOGGATO";
                    break;
                // Unknown codes leave the menu entries as they were but still reset the fragments.
                default:
                    break;
            }

            // The back stack is cleared and the home pair installed for every non-empty status.
            buttaBackstack();
            getSupportFragmentManager().beginTransaction().replace(R.id.contenitore_fragment_principale, new FragmentHome()).commit();
            getSupportFragmentManager().beginTransaction().replace(R.id.contenitore_fragment_secondario, new FragmentHomeSecondario()).commit();
        }
        sbloccaPulsanti();
    }

    @Override
    protected void aggiornaNotifiche(Notifiche obj) {
        // The header always updates; notifications reach FragmentNotifiche only while it is the
        // main fragment.
        username.setText(obj.get("nickname"));
        numeroStelline.setText(obj.get("stelline"));
        Fragment principale = getSupportFragmentManager().findFragmentById(R.id.contenitore_fragment_principale);
        if (principale != null && principale instanceof FragmentNotifiche) {
            ((FragmentNotifiche) principale).aggiornaGrafica(obj);
        }
    }

    /**
     * Clicks the sync button, which stops listening if the listener is running and otherwise takes
     * the start path.
     */
    @Override
    public void fairipartireAscolto() {
        startSync.performClick();
    }

    @Override
    protected void aggiornaMessage(OggettoMessage obj) {
        // A non-empty messagebox is shown first, and sync starts only from its proceed button; an
        // empty one starts sync straight away.
        if (obj.get("messagebox").length() != 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(obj.get("messagebox"));
            builder.setPositiveButton(getString(R.string.prosegui), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clickMessage();
                }
            });
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else {
            clickMessage();
        }
    }

    /**
     * Starts listening: logs an analytics event, disables navigation, starts the detector with
     * this activity and spins the arrows. ascoltatore must already exist, and the sync button
     * handler creates it before this path is reached.
     */
    private void clickMessage() {
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder
                .createEvent("SINCRONIZZAZIONE",
                        "SINCRONIZZAZIONE_START",
                        null, // Event label
                        null) // Event value
                .build()
        );
        textSync.setText("Aspetta! Connessione in corso!");
        setNavigazioneAbilitata(false);
        ascoltatore.startAnalyze(this);
        startSyncOn.setVisibility(View.VISIBLE);
        frecceSync.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
        frecceSync.setImageResource(R.drawable.sync_arrows);
    }
}
