/*
 * Runs the smartphone home screen: a content area whose fragments are swapped by four bottom tabs
 * and a fading settings menu, plus a sync button that listens to audio and turns what it hears
 * into second-screen content. onCreate checks for a stored login token and then shows either the
 * login choice or the home tab. The aggiorna callbacks refresh the header (nickname, stars,
 * avatar) and pass their data to the matching fragment, but only while that fragment is showing.
 * While listening, onNewEvent gets each detection: a new content id fetches its timed schedule,
 * cercaTimeStemp matches each timestamp to a schedule entry, and chiamaWeb opens that entry as a
 * web page, video or call screen, or clears the screen. The sync state (current id, schedule,
 * link, game flag, position, error count) lives in fields shared by these methods and is reset
 * when the sync button stops listening.
 */
package it.peldatra.deagostini;

import android.Manifest;
import android.app.AlertDialog;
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
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.pelvivex.syncnow.AwmSyncDetectorListener;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.peldatra.deagostini.audiocapture.Ascoltatore;
import it.peldatra.deagostini.audiocapture.OnNewEventListener;
import it.peldatra.deagostini.fragment.FragmentClassifica;
import it.peldatra.deagostini.fragment.FragmentCredits;
import it.peldatra.deagostini.fragment.FragmentGiochi;
import it.peldatra.deagostini.fragment.FragmentNotifiche;
import it.peldatra.deagostini.fragment.FragmentTV;
import it.peldatra.deagostini.fragment.FragmentUploadWeb;
import it.peldatra.deagostini.fragment.FragmentWeb;
import it.peldatra.deagostini.fragment.dialog.CambiaPasswordDialog;
import it.peldatra.deagostini.fragment.dialog.ModificaDatiGenitoreDialog;
import it.peldatra.deagostini.fragment.smartphone.FragmentHomeSmartphone;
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
 * Receives detections through OnNewEventListener.onNewEvent once it is registered with the
 * listener. The other overrides come from SuperActivity; the aggiorna ones take parsed objects and
 * update the header and the fragment that fits them.
 */
public class HomeSmartPhone extends SuperActivity implements OnNewEventListener {
    private AnyTextView buttonHome = null, buttonInTV = null, buttonClassifica = null, buttonPremi = null, textSync = null, textviewRegistrati=null;
    private TextView username = null, numeroStelline = null;
    /**
     * Settings menu rows, bound in initMenuElements. aggiornaStatus sets their visibility and
     * enabled state from the account status.
     */
    private LinearLayout guida = null, contenitoreMenu = null, registrati=null, DatiPersonali=null, logOut=null, datiGenitore=null, cambiaPassword=null, notifiche=null, partecipa=null, credits=null;
    private ImageView menu = null, sfondo = null, avatar = null, startSync = null, startSyncOn = null, frecceSync = null;
    /**
     * The dialog that asks whether to leave a running game. It is kept in a field so that another
     * matched timestamp does not open a second copy while one is already on screen.
     */
    private AlertDialog cambiaEvento = null;
    private Typeface fontBold = null;
    private Typeface fontSemiBold = null;
    /**
     * Content id whose schedule was last requested; 0 means none. onNewEvent compares each
     * detected id with it to decide whether a new schedule must be fetched.
     */
    private long idCorrente = 0;
    /**
     * Parsed schedule for idCorrente. It is null while the request is pending or after it failed,
     * and timestamps are ignored until it is set.
     */
    private Evento eventoCorrente = null;
    /**
     * Audio listener. It is created by the first sync click that has microphone permission and is
     * reused after that.
     */
    private Ascoltatore ascoltatore = null;
    /**
     * Both dialogs are created in onCreate so that the isAdded checks in the menu listeners never
     * run on null. A fresh instance replaces each one right before it is shown.
     */
    private ModificaDatiGenitoreDialog datiGenDialog=null;
    private CambiaPasswordDialog cambiaPassDialog =null;
    private ImageView menuBadge,menuBadgeTxt;
    /**
     * Set when a schedule entry with eventID 12 opens. While it is true, cercaTimeStemp asks the
     * user before replacing the screen instead of switching at once.
     */
    public boolean giocoInCorso = false;
    /**
     * Link of the last entry opened, compared case-insensitively in chiamaWeb. An empty string
     * matches no real link, so the next entry always opens.
     */
    private String linkCorrente = "";
    /**
     * Static, so every instance of this activity shares it. It is set once a video entry (eventID
     * 13) has been launched, so further detections of that entry do not start another video.
     */
    private static boolean stoVedendoVideo = false;

    /**
     * Armed when currentPosition moves forward during a game. The switch dialog is shown only
     * while this is true, and either answer clears it.
     */
    private boolean abilitaPopUp=false;
    /**
     * Index of the furthest schedule entry reached in this session. It only grows while listening
     * and goes back to 0 when the sync button stops listening.
     */
    private int currentPosition=0;

    /**
     * Number of unidentified detections since the last good one. It is static, so all instances
     * share it, and the warning dialog appears when it reaches exactly 5.
     */
    private static int NUMERO_ERRORI=0;
    /**
     * The nickname from aggiornaHome and the numeric status from aggiornaStatus, both kept for
     * building the partecipa link.
     */
    private String nick = "";
    private int state = 0;

    /**
     * Request code sent with requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 1234;

    /**
     * Builds the screen and picks the first content. init and initMenuElements must bind the views
     * before the listener setups that use them run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because the platform throws once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_home_smartphone);
        init();
        initMenuElements();
        initListener();
        initMenuElementsListener();
        // Fonts are loaded before buttonHome.performClick below, because selezioneMenu applies
        // them to the tabs.
        initTypeFace();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        datiGenDialog=new ModificaDatiGenitoreDialog();
        cambiaPassDialog=new CambiaPasswordDialog();

        SharedPreferences preferenze = getSharedPreferences("SUPER_PREFERENCES", MODE_PRIVATE);
        // The default NON_LOGGATO stands for a missing token. A user without a token sees only the
        // login choice, with the menu locked and the bottom bar hidden.
        if (preferenze.getString("token", "NON_LOGGATO").equalsIgnoreCase("NON_LOGGATO")) {
            abilitaMenu(false);
            nascondiBarra(true);
            getSupportFragmentManager().beginTransaction().replace(R.id.contenitore_fragment_principale, new ScegliLoginSmartphone()).commit();
        } else {
            // A cached status sets up the menu rows without switching screens, because the home
            // click below already does that.
            if (Controllore.getInstance().getStatus() != null) {
                aggiornaStatus(Controllore.getInstance().getStatus(), false);
            }

            // The simulated tap runs the same path as a real one: the back stack is cleared, Home
            // is highlighted and the home fragment is shown.
            buttonHome.performClick();
        }

    }

    /**
     * Both fonts come from the app assets. fontBold marks the selected tab and fontSemiBold the
     * others.
     */
    private void initTypeFace() {
        fontBold = Typeface.createFromAsset(getAssets(), "fonts/boris_black_bloxx.ttf");
        fontSemiBold = Typeface.createFromAsset(getAssets(), "fonts/SourceSansPro-Semibold.ttf");


    }

    /**
     * Locks or unlocks the settings menu, the four tabs and the guide. clickMessage passes false
     * when listening starts, and the stop branch of the sync button passes true.
     */
    public void setNavigazioneAbilitata(boolean abilita) {
        abilitaMenu(abilita);
        buttonHome.setEnabled(abilita);
        buttonClassifica.setEnabled(abilita);
        buttonInTV.setEnabled(abilita);
        buttonPremi.setEnabled(abilita);
        guida.setEnabled(abilita);
        // If navigation is unlocked while the listener is still running, the sync text switches to
        // the connected message instead of keeping the waiting one.
        if(abilita && ascoltatore!=null && ascoltatore.isListening()) textSync.setText("Sei connesso! Super contenuti in arrivo!");

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }
    public void abilitaMenu(boolean abilita) {
        menu.setEnabled(abilita);
    }
    /**
     * Hides or shows only the bottom bar. nascondiBarre and mostraBarre also act on the top bar.
     */
    public void nascondiBarra(boolean nascondi){
        if(nascondi)
            findViewById(R.id.barra_bassaa).setVisibility(View.GONE);
        else
            findViewById(R.id.barra_bassaa).setVisibility(View.VISIBLE);
    }
    /**
     * Binds the settings menu rows. This must run before initMenuElementsListener and before
     * aggiornaStatus changes their visibility.
     */
    private void initMenuElements(){
        textviewRegistrati=(AnyTextView) findViewById(R.id.text_registrati);
        registrati=(LinearLayout) findViewById(R.id.registrati);
        DatiPersonali=(LinearLayout) findViewById(R.id.dati_personali);
        logOut=(LinearLayout) findViewById(R.id.logout);
        datiGenitore=(LinearLayout) findViewById(R.id.dati_genitore);
        cambiaPassword=(LinearLayout) findViewById(R.id.cambia_password);
        notifiche=(LinearLayout) findViewById(R.id.notifiche);
        partecipa=(LinearLayout) findViewById(R.id.partecipa);
        credits=(LinearLayout) findViewById(R.id.credits);
        textSync=(AnyTextView) findViewById(R.id.text_sync);
    }

    /**
     * Wires each settings menu row. Each handler ends with menu.performClick, which toggles the
     * menu; because the menu is open whenever a row is tapped, that call closes it.
     */
    private void initMenuElementsListener() {
        datiGenitore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new dialog is shown only when the current one is neither added nor visible, so
                // quick repeated taps do not stack copies. The tag names it in the fragment
                // manager.
                if(!datiGenDialog.isAdded() && !datiGenDialog.isVisible())
                {
                    datiGenDialog=new ModificaDatiGenitoreDialog();
                    datiGenDialog.show(getSupportFragmentManager(),"DATI_GENITORE_DIALOG");
                }
                menu.performClick();
            }
        });
        registrati.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registration, personal data, credits and notifications all clear the back stack
                // and then push their own screen onto it, so Back returns to the tab content
                // beneath. The bottom bar stays hidden while they are open.
                buttaBackstack();
                Fragment f = new RegistrazioneSmartphoneZero();
                getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                        .addToBackStack(null).replace(R.id.contenitore_fragment_principale, f).commit();
                menu.performClick();
                nascondiBarra(true);
            }
        });
        DatiPersonali.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttaBackstack();
                getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out)
                        .addToBackStack(null).replace(R.id.contenitore_fragment_principale,new DatiPersonaliSmartphoneUno()).commit();
                menu.performClick();
                nascondiBarra(true);
            }
        });
        cambiaPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!cambiaPassDialog.isAdded() && !cambiaPassDialog.isVisible())
                {
                    cambiaPassDialog=new CambiaPasswordDialog();
                    cambiaPassDialog.show(getSupportFragmentManager(),"CAMBIA_PASS_DIALOG");
                }
                menu.performClick();
            }
        });
        credits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttaBackstack();
                FragmentCredits f=new FragmentCredits();
                // The credits page address is read from the config map under the credits key.
                f.setLink(Controllore.getInstance().getConfig().get("credits"),false,false, true);

                // Four animations are given: the new screen slides up, the old one fades out, and
                // on Back the screen below fades in while this one slides out downward.
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_up, android.R.anim.fade_out, android.R.anim.fade_in, R.anim.slide_out_bottom)
                        .addToBackStack(null).replace(R.id.contenitore_fragment_principale, f).commit();

                menu.performClick();
                nascondiBarra(true);
            }
        });
        notifiche.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttaBackstack();
                getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out)
                        .addToBackStack(null).replace(R.id.contenitore_fragment_principale,new FragmentNotifiche()).commit();
                menu.performClick();
                nascondiBarra(true);
            }
        });
        partecipa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without a status the link gets only a bare question mark. Example: state 5 and
                // nick ab c give ?stato=5&nickname=ab+c, because URLEncoder turns the space into a
                // plus sign.
                OggettoStatus status=Controllore.getInstance().getStatus();
                StringBuilder strBuilder=new StringBuilder("?");
                if(status!=null) {
                    // state and nick are the values cached by aggiornaStatus and aggiornaHome;
                    // the nickname is URL-encoded.
                    strBuilder.append("stato="+state);
                    try {
                        strBuilder.append("&nickname="+URLEncoder.encode(nick, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        // Every Java platform must support UTF-8, so this catch is not reached in
                        // practice.
                        e.printStackTrace();
                    }
                }

                buttaBackstack();
                // Index 0 removes the highlight from all four tabs, because the participation page
                // belongs to none of them.
                selezioneMenu(0);
                FragmentUploadWeb frag=new FragmentUploadWeb();
                frag.setLink(Controllore.getInstance().getConfig().get("partecipa")+strBuilder.toString(),true,false,false);
                System.out.println("LINK WEB: "+Controllore.getInstance().getConfig().get("partecipa")+strBuilder.toString());

                // cambiaFragment replaces the content without a back stack entry, so this page
                // behaves like a tab.
                cambiaFragment(frag);
                menu.performClick();
            }
        });
        logOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout needs confirmation. Ok hands over to the inherited chiamataLogOut,
                // Annulla only closes the dialog, and the menu closes right after the dialog
                // appears.
                AlertDialog.Builder builder=new AlertDialog.Builder(HomeSmartPhone.this);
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
     * Wires the four tabs, the menu button, the sync button and the guide. Each tab clears the
     * back stack, highlights its own index through selezioneMenu and replaces the content without
     * a back stack entry.
     */
    private void initListener() {
        buttonHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttaBackstack();
                selezioneMenu(1);
                cambiaFragment(new FragmentHomeSmartphone());
            }
        });
        buttonInTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttaBackstack();
                selezioneMenu(2);
                cambiaFragment(new FragmentTV());
            }
        });
        buttonClassifica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttaBackstack();

                selezioneMenu(3);
                cambiaFragment(new FragmentClassifica());
            }
        });
        buttonPremi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ANALITYCS
                EasyTracker.getInstance(HomeSmartPhone.this).send(MapBuilder.createEvent("ACCESSO AREA","PREMI",null,null).build());
                buttaBackstack();
                selezioneMenu(4);
                FragmentGiochi frag = new FragmentGiochi();
                // The prize area is a web page whose address is the config value under giochi.
                frag.setLink(Controllore.getInstance().getConfig().get("giochi"), true, false, false);
                cambiaFragment(frag);
            }
        });

        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu toggles. When it is visible it fades out and becomes GONE only in
                // onAnimationEnd, so the fade can be seen. When it is hidden it is made visible
                // first so the fade-in can play, and the opening is logged to analytics.
                if (contenitoreMenu.getVisibility() == View.VISIBLE) {
                    Animation anim= AnimationUtils.loadAnimation(HomeSmartPhone.this,android.R.anim.fade_out);
                    anim.setAnimationListener(new Animation.AnimationListener() {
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
                //ANALITYCS
                EasyTracker.getInstance(HomeSmartPhone.this).send(MapBuilder.createEvent("ACCESSO AREA", "IMPOSTAZIONI", null, null).build());
                contenitoreMenu.setVisibility(View.VISIBLE);
                contenitoreMenu.startAnimation(AnimationUtils.loadAnimation(HomeSmartPhone.this,android.R.anim.fade_in));
                }
            }
        });
        startSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("POLDO", "startSync.onClick()");
                // Without microphone permission the click only requests it.
                // onRequestPermissionsResult repeats the click once permission is granted.
                if(checkMicrophoneIsActive()) {
                    // The listener is created once and registers this activity, so detections
                    // arrive in onNewEvent.
                    if(ascoltatore==null) {
                        ascoltatore = new Ascoltatore();
                        ascoltatore.setOnNewEventListener(HomeSmartPhone.this);
                    }
                    // The button toggles. While listening, a click stops analysis and resets every
                    // piece of sync state so the next session starts from nothing.
                    if (ascoltatore.isListening()) {
                        ascoltatore.stopAnalyze();
                        // Clearing the id and the schedule makes the next session fetch the
                        // schedule again, even for the same content, because any defined id
                        // differs from 0.
                        idCorrente = 0;
                        eventoCorrente = null;
                        // An empty link lets the first entry of the next session open even if it
                        // matches the last one shown.
                        linkCorrente = "";
                        // No game runs any more, and the schedule is walked from its start again.
                        giocoInCorso = false;
                        currentPosition = 0;
                        stoVedendoVideo = false;
                        textSync.setText(getResources().getString(R.string.premi_il_pulsante_e_connettiti_a_super_));
                        NUMERO_ERRORI = 0;
                        // The visuals go back to idle: the button shows its off image, the synced
                        // overlay is cleared and hidden, and the arrows stop and switch to their
                        // off image.
                        startSync.setImageResource(R.drawable.sync_button_off);
                        startSyncOn.setAnimation(null);
                        startSyncOn.clearAnimation();
                        startSyncOn.setVisibility(View.GONE);
                        frecceSync.clearAnimation();
                        frecceSync.setImageResource(R.drawable.sync_arrows_off);
                        setNavigazioneAbilitata(true);
                        // Only a web content screen opened by a detection is closed; other screens
                        // stay as they are.
                        Fragment f = getSupportFragmentManager().findFragmentById(R.id.contenitore_fragment_principale);
                        if (f instanceof FragmentWeb) {
                            buttaBackstack();
                        }
                    } else {
                        // When not listening, chiamataMessage is called. Listening itself starts
                        // only in clickMessage, which is reached from aggiornaMessage.
                        chiamataMessage();
                    }
                }

            }
        });
        guida.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ANALITYCS
                EasyTracker.getInstance(HomeSmartPhone.this).send(MapBuilder.createEvent("ACCESSO AREA", "HELP", null, null).build());
                // The guide opens as a separate activity on top of this one.
                startActivity(new Intent(HomeSmartPhone.this,GuidaActivity.class));
            }
        });
    }

    /**
     * Metodo per verificare se è presente il permesso per l'utilizzo del microfono
     * @return TRUE se il permesso è concesso, FALSE altrimenti
     */
    private Boolean checkMicrophoneIsActive(){
        // The request is the same whether or not the platform suggests showing an explanation. The
        // answer arrives asynchronously in onRequestPermissionsResult, so false is returned for
        // now.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.RECORD_AUDIO)) {
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
            }
            return false;
        }

        return true;
    }

    /**
     * Handles only the microphone request code. On grant the sync click is replayed, so the tap
     * that triggered the request takes effect without a second tap. On denial or cancellation a
     * toast says the microphone cannot be used.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSync.performClick();
                } else {
                    Toast.makeText(this,"Non è possibile utilizzare il microfono",Toast.LENGTH_SHORT).show();
                }
                return;
            }

        }
    }

    /**
     * Binds the header, the tabs, the menu and the sync views. initListener relies on all of them
     * being set.
     */
    private void init() {
        buttonHome = (AnyTextView) findViewById(R.id.home_btn);
        buttonInTV = (AnyTextView) findViewById(R.id.in_tv_btn);
        buttonClassifica = (AnyTextView) findViewById(R.id.classifica_btn);
        buttonPremi = (AnyTextView) findViewById(R.id.premi_btn);
        username = (TextView) findViewById(R.id.username);
        numeroStelline = (TextView) findViewById(R.id.numero_stelline);
        menu = (ImageView) findViewById(R.id.menu);
        menuBadge = (ImageView) findViewById(R.id.menu_badge);
        menuBadgeTxt = (ImageView) findViewById(R.id.menu_badge_txt);
        contenitoreMenu = (LinearLayout) findViewById(R.id.linear_menu);
        guida = (LinearLayout) findViewById(R.id.contenitore_guida);
        sfondo = (ImageView) findViewById(R.id.sfondo_app);
        avatar = (ImageView) findViewById(R.id.avatar);
        startSync = (ImageView) findViewById(R.id.startSync);
        frecceSync = (ImageView) findViewById(R.id.arrow_sync);
        startSyncOn = (ImageView) findViewById(R.id.sync_on);

        // Boolean.parseBoolean returns true only for the text true in any letter case. Null or any
        // other value hides both badge views.
        if(Boolean.parseBoolean(Controllore.getInstance().getConfig().get("partecipa_active"))){
            menuBadge.setVisibility(View.VISIBLE);
            menuBadgeTxt.setVisibility(View.VISIBLE);
        }else{
            menuBadge.setVisibility(View.GONE);
            menuBadgeTxt.setVisibility(View.GONE);
        }

    }

    protected void cambiaFragment(Epg obj) {

    }

    /**
     * Highlights one tab by index. Indexes 1 to 4 (Home, In TV, Classifica, Premi) give that tab
     * the arancione_testi color and fontBold and the rest white with fontSemiBold. Index 0 leaves
     * all four plain, and any other index changes no tab. An open menu is closed first.
     */
    private void selezioneMenu(int i) {
        if(contenitoreMenu.getVisibility()==View.VISIBLE)
            menu.performClick();
        switch (i) {
            case 0:
                buttonHome.setTextColor(Color.WHITE);
                buttonInTV.setTextColor(Color.WHITE);
                buttonClassifica.setTextColor(Color.WHITE);
                buttonPremi.setTextColor(Color.WHITE);
                buttonHome.setTypeface(fontSemiBold);
                buttonInTV.setTypeface(fontSemiBold);
                buttonClassifica.setTypeface(fontSemiBold);
                buttonPremi.setTypeface(fontSemiBold);
                break;
            case 1:
                buttonHome.setTextColor(getResources().getColor(R.color.arancione_testi));
                buttonInTV.setTextColor(Color.WHITE);
                buttonClassifica.setTextColor(Color.WHITE);
                buttonPremi.setTextColor(Color.WHITE);
                buttonHome.setTypeface(fontBold);
                buttonInTV.setTypeface(fontSemiBold);
                buttonClassifica.setTypeface(fontSemiBold);
                buttonPremi.setTypeface(fontSemiBold);
                break;
            case 2:
                buttonHome.setTextColor(Color.WHITE);
                buttonInTV.setTextColor(getResources().getColor(R.color.arancione_testi));
                buttonClassifica.setTextColor(Color.WHITE);
                buttonPremi.setTextColor(Color.WHITE);
                buttonHome.setTypeface(fontSemiBold);
                buttonInTV.setTypeface(fontBold);
                buttonClassifica.setTypeface(fontSemiBold);
                buttonPremi.setTypeface(fontSemiBold);
                break;
            case 3:
                buttonHome.setTextColor(Color.WHITE);
                buttonInTV.setTextColor(Color.WHITE);
                buttonClassifica.setTextColor(getResources().getColor(R.color.arancione_testi));
                buttonPremi.setTextColor(Color.WHITE);
                buttonHome.setTypeface(fontSemiBold);
                buttonInTV.setTypeface(fontSemiBold);
                buttonClassifica.setTypeface(fontBold);
                buttonPremi.setTypeface(fontSemiBold);
                break;
            case 4:
                buttonHome.setTextColor(Color.WHITE);
                buttonInTV.setTextColor(Color.WHITE);
                buttonClassifica.setTextColor(Color.WHITE);
                buttonPremi.setTextColor(getResources().getColor(R.color.arancione_testi));
                buttonHome.setTypeface(fontSemiBold);
                buttonInTV.setTypeface(fontSemiBold);
                buttonClassifica.setTypeface(fontSemiBold);
                buttonPremi.setTypeface(fontBold);
                break;
        }
    }

    @Override
    protected void logOut() {
        // Clears all pushed screens, shows the login choice again and stops any running audio
        // listener through the sync button first, which also resets the sync state and unlocks the
        // tabs, so that the menu is locked after it.
        if (ascoltatore != null) {
            if(ascoltatore.isListening())
                startSync.performClick();
        }
        buttaBackstack();
        getSupportFragmentManager().beginTransaction().replace(R.id.contenitore_fragment_principale, new ScegliLoginSmartphone()).commit();
        menu.setEnabled(false);
        // The header avatar and name are reset so nothing of the previous user stays visible
        // behind the login choice.
        avatar.setImageResource(R.drawable.avatar_default);
        username.setText("");
        nascondiBarra(true);
    }

    @Override
    protected void onDestroy() {
        // A listener still running would keep recording for a home that is gone.
        if (ascoltatore != null && ascoltatore.isListening())
            ascoltatore.stopAnalyze();
        super.onDestroy();
    }

    /**
     * Refreshes the header from home data, stores the user id and nickname in preferences, and, if
     * the home fragment is showing, passes it the big image of the first program.
     */
    @Override
    public void aggiornaHome(OggettoHome obj) {
        // Cached for the partecipa link.
        nick=obj.get("nickname");
        username.setText(obj.get("nickname"));
        numeroStelline.setText(obj.get("stelline"));

        String urlSfondo = Controllore.getInstance().getReload().getBackground().get("link");
        // The background changes only when the reload data has a non-empty link and its active
        // flag is the text true; otherwise the layout background stays.
        if (urlSfondo.length() > 0 && Boolean.parseBoolean(Controllore.getInstance().getReload().getBackground().get("active"))) {
            ImageLoader.getInstance().displayImage(urlSfondo,sfondo,Controllore.options);
        }
        if (obj.get("avatar").length()>0)
            ImageLoader.getInstance().displayImage(obj.get("avatar"),avatar,Controllore.options);

        SharedPreferences.Editor editor = getSharedPreferences("SUPER_PREFERENCES", MODE_PRIVATE).edit();
        editor.putString("id", obj.get("id"));
        editor.putString("user", obj.get("nickname"));
        // commit writes synchronously, so both values are stored by the time this method returns.
        editor.commit();

        Fragment principale = getSupportFragmentManager().findFragmentById(R.id.contenitore_fragment_principale);

        // The image reaches the home fragment only when that fragment fills the content area.
        if (principale != null && principale instanceof FragmentHomeSmartphone) {
            ((FragmentHomeSmartphone) principale).aggiornaGrafica(obj.getListaProgram().getFirst().getProgrammaAssociato().get("immagineGrande"));
            System.out.println("IMMAGINE GRANDE: "+obj.getListaProgram().getFirst().getProgrammaAssociato().get("immagineGrande"));
        }
    }

    /**
     * Replaces the content with a fade and no back stack entry. Tab switches use this, so Back
     * from a tab reaches the exit prompt instead of the previous tab.
     */
    protected void cambiaFragment(Fragment primario) {
        getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).replace(R.id.contenitore_fragment_principale, primario).commit();
    }

    /**
     * Updates the header from TV schedule data. The schedule itself goes to the In TV fragment
     * only while it is showing.
     */
    @Override
    protected void aggiornaEpg(Epg epg) {
        username.setText(epg.get("nickname"));
        numeroStelline.setText(epg.get("stelline"));

        Fragment principale = getSupportFragmentManager().findFragmentById(R.id.contenitore_fragment_principale);
        if (principale != null && principale instanceof FragmentTV) {
            ((FragmentTV) principale).aggiornaGrafica(epg);
        }
    }

    /**
     * Handles each detection in three separate steps: it counts failed identifications, fetches a
     * schedule when the content id changes, and matches the timestamp against the loaded schedule.
     * UI work is posted with runOnUiThread so it runs on the main thread, whatever thread delivers
     * the event.
     */
    @Override
    public void onNewEvent(AwmSyncDetectorListener.PayloadEvent event) {
        Log.d("POLDO","OnNewIntent");
        Log.d("POLDO","contentId: "+event.contentID);
        Log.d("POLDO","idCorrente: "+idCorrente);
        // Both kinds of unidentified payload count as errors; other payload kinds leave the count
        // unchanged.
        if(AwmSyncDetectorListener.PayloadType.TYPE_NOT_IDENTIFIED == event.payloadType)
        {
            NUMERO_ERRORI++;
        }
        else if(AwmSyncDetectorListener.PayloadType.TYPE_MARKED_BUT_NOT_IDENTIFIED == event.payloadType)
        {
            NUMERO_ERRORI++;
        }
        // The check is for equality, so the warning appears once when the count hits 5. Later
        // errors push it past 5 without repeating the dialog, until a good detection resets the
        // count to 0.
        if(NUMERO_ERRORI == 5)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder=new AlertDialog.Builder(HomeSmartPhone.this);
                    builder.setTitle("Errore connessione");
                    builder.setMessage("Potresti essere troppo lontano dal televisore oppure l'audio potrebbe essere troppo basso");
                    builder.setPositiveButton("OK",null);
                    builder.create().show();

                }
            });
        }

        // A defined id that differs from idCorrente means new content: the sync indicator switches
        // to its synced look and the schedule for that id is requested.
        if(event.contentID != AwmSyncDetectorListener.PayloadEvent.VALUE_NOT_DEFINED && event.contentID != idCorrente) {
            Log.d("POLDO","vado a fare i conti");
            NUMERO_ERRORI=0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startSyncOn.setAnimation(null);
                    startSyncOn.clearAnimation();
                    startSyncOn.setVisibility(View.VISIBLE);
                    frecceSync.clearAnimation();
                    textSync.setText("Sei connesso! Super contenuti in arrivo!");
                    startSyncOn.setImageResource(R.drawable.sync_button_synched);
                }
            });
            // The id is stored before the request completes, so repeated detections of the same id
            // do not start more requests. On failure it goes back to 0 and the next detection
            // retries. The old content's events are dropped, so none of them is matched meanwhile.
            idCorrente = event.contentID;
            eventoCorrente = null;
            HashMap<String, String> mappa = new HashMap<>();
            mappa.put("UserID", getSharedPreferences("SUPER_PREFERENCES", MODE_PRIVATE).getString("token", "token"));
            RequestParams parametro = new RequestParams(mappa);
            // The events address is a config template: [id] is replaced by the content id and
            // [time] by 0, so an id of 42 puts 42 where [id] stood. The stored token goes as the
            // UserID parameter, or the text token if none is stored.
            Chiamate.get(Controllore.getInstance().getConfig().get("events").replace("[id]", "" + idCorrente).replace("[time]", "0"), parametro, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String risposta) {
                    try {
                        // If parsing fails, the id goes back to 0 as on a failure, so the next
                        // detection retries.
                        eventoCorrente = Parser.getInstance().parsaListaEventi(risposta);
                    } catch (Exception e) {
                        e.printStackTrace();
                        idCorrente = 0;
                    }
                }

                @Override
                public void onFailure(Throwable aThrowable, String aResponseBody) {
                    idCorrente = 0;
                }
            });
        }
        // Timestamps are used only once a schedule has loaded, so until then detections of the
        // timeline are dropped. A matched timestamp also resets the error count.
        if(event.timeStamp != AwmSyncDetectorListener.PayloadEvent.VALUE_NOT_DEFINED && eventoCorrente !=null)
        {
            Log.d("POLDO","CERCA TIMESTAMP");
            NUMERO_ERRORI=0;
            cercaTimeStemp((int)event.timeStamp);
        }


    }

    /**
     * Finds the schedule entry whose range holds the timestamp. Entry i covers times from its own
     * time up to, but not including, the next entry's time, and the loop stops at the first match.
     * Example: with entries at 0, 30 and 60, timestamp 45 fails at i 0 and matches at i 1, while
     * timestamp 75 matches no range and reaches the last entry, i 2. Times must be integer strings
     * for Integer.parseInt.
     */
    private void cercaTimeStemp(int timestamp) {
        final LinkedList<TimeStamp> listaTimestamp = eventoCorrente.getListaTimeStamp();
        for (int i = 0; i < listaTimestamp.size(); i++) {
            String tempoOggetto = listaTimestamp.get(i).get("time");

            // i > size-2 holds only for the last index, so this branch runs when no earlier range
            // matched. With a one-entry schedule it runs at i 0.
            if(i > listaTimestamp.size()-2) { //ultimo timestamp dell'evento

                // currentPosition only moves forward. Moving it while a game runs arms the popup
                // for the new entry.
                if(currentPosition<i) {
                    currentPosition=i;
                    if (giocoInCorso)
                        abilitaPopUp=true;
                }
                System.out.println("EVENT ID: "+giocoInCorso);
                // With no game running the entry opens directly. chiamaWeb ignores it if its link
                // is already shown, so repeated timestamps inside one entry change nothing.
                if(!giocoInCorso) {
                    System.out.println("EVENT ID CHIAMATA WEB");
                    chiamaWeb(listaTimestamp.get(i));
                }else{
                    System.out.println("EVENT ID MOSTRO POPUP");
                    // During a game the user is asked first. The dialog is built on the main
                    // thread because this method is reached from onNewEvent.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(HomeSmartPhone.this);
                            builder.setMessage("Sta arrivando un nuovo evento, vuoi visualizzarlo?");
                            builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Si opens the entry at currentPosition, read at the moment of
                                    // the tap, and ends the game state. No resumes the game that
                                    // was paused when the dialog appeared.
                                    chiamaWeb(listaTimestamp.get(currentPosition));
                                    giocoInCorso = false;
                                    abilitaPopUp=false;
                                }
                            });
                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    abilitaPopUp=false;
                                    Fragment current = getSupportFragmentManager().findFragmentById(R.id.contenitore_fragment_principale);
                                    if(current!=null && current instanceof FragmentWeb){
                                        ((FragmentWeb)current).riprendiGioco();
                                    }
                                }
                            });

                            // The dialog is kept while it is open and built anew otherwise, so its
                            // buttons read the schedule of the call that shows it.
                            if (cambiaEvento == null || !cambiaEvento.isShowing()) {
                                cambiaEvento = builder.create();
                                cambiaEvento.setCancelable(false);
                            }
                            // The dialog is shown only when armed and not already on screen.
                            // Showing it pauses the game in an open FragmentWeb, and
                            // setCancelable(false) forces a choice between the two buttons.
                            if (!cambiaEvento.isShowing() && abilitaPopUp) {
                                cambiaEvento.show();
                                Fragment current = getSupportFragmentManager().findFragmentById(R.id.contenitore_fragment_principale);
                                if(current!=null && current instanceof FragmentWeb){
                                    ((FragmentWeb)current).stoppaGioco();
                                }

                            }
                        }
                    });

                }


                break;
            }

            // Never reached for the last index, since that branch breaks first, so i + 1 stays
            // inside the list.
            String tempoOggettoSeguente = listaTimestamp.get(i + 1).get("time");
            if (timestamp >= Integer.parseInt(tempoOggetto) && timestamp < Integer.parseInt(tempoOggettoSeguente)) {

                if(currentPosition<i) {
                    currentPosition=i;
                    if (giocoInCorso)
                        abilitaPopUp=true;
                }
                System.out.println("EVENT ID: "+giocoInCorso);
                if(!giocoInCorso) {
                    System.out.println("EVENT ID CHIAMATA WEB");
                    chiamaWeb(listaTimestamp.get(i));
                }else{
                    System.out.println("EVENT ID MOSTRO POPUP");
                    // The same confirmation as for the last entry, here for an entry whose range
                    // was matched in the middle of the schedule.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(HomeSmartPhone.this);
                            builder.setMessage("Sta arrivando un nuovo evento, vuoi visualizzarlo?");
                            builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    chiamaWeb(listaTimestamp.get(currentPosition));
                                    giocoInCorso = false;
                                    abilitaPopUp=false;
                                }
                            });
                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    abilitaPopUp=false;
                                    Fragment current = getSupportFragmentManager().findFragmentById(R.id.contenitore_fragment_principale);
                                    if(current!=null && current instanceof FragmentWeb){
                                        ((FragmentWeb)current).riprendiGioco();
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
                                if(current!=null && current instanceof FragmentWeb){
                                    ((FragmentWeb)current).stoppaGioco();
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
     * Turns a schedule entry into screen changes. A blank entry clears pushed screens. Any other
     * entry whose link is new is logged to analytics and opened as a call screen (eventID 15), a
     * video (13) or a web page.
     */
    private void chiamaWeb(final TimeStamp oggettoTimeStampSecondScreen) {
        //ANALITICS
        EasyTracker.getInstance(this).send(MapBuilder.createEvent("SINCRONIZZAZIONE","SINCRONIZZAZIONE_OK",null,null).build());

        System.out.println("CHIAMA WEB, BLANK? "+oggettoTimeStampSecondScreen.toString());
        // blank must be the text true to clear the screen; a missing value counts as not blank.
        if (!Boolean.parseBoolean(oggettoTimeStampSecondScreen.get("blank"))) {
            if (!oggettoTimeStampSecondScreen.get("link").equalsIgnoreCase(linkCorrente)) {
                //Analytics
                String tagAnalytics="";
                // eventID must be an integer string. Ids not listed in the switch send the WIDGET
                // event with an empty label.
                int idEvento=Integer.parseInt(oggettoTimeStampSecondScreen.get("eventID"));
                System.out.println("EVENT ID: "+idEvento);
                switch(idEvento){
                    case 2:
                        tagAnalytics="WIDGET WEB";
                        break;
                    case 3:
                        tagAnalytics="WIDGET IMMAGINE";
                        break;
                    case 4:
                        tagAnalytics="WIDGET VIDEO";
                        break;
                    case 5:
                        tagAnalytics="WIDGET GALLERY";
                        break;
                    case 6:
                        tagAnalytics="WIDGET QUIZ";
                        break;
                    case 7:
                        tagAnalytics="WIDGET POLL";
                        break;
                    case 9:
                        tagAnalytics="WIDGET WEBFRAME";
                        break;
                    case 12:
                        tagAnalytics="WIDGET GAME";
                        break;
                    case 13:
                        tagAnalytics="WIDGET ADV";
                        break;
                    case 15:
                        tagAnalytics="WIDGET CALL";
                        break;
                }
                EasyTracker.getInstance(this).send(MapBuilder.createEvent("WIDGET",tagAnalytics,null,null).build());

                //fine analytics
                linkCorrente = oggettoTimeStampSecondScreen.get("link");
                // The link has already been recorded before the screen opens, so a detection
                // arriving in the meantime sees it as shown. A game entry sets giocoInCorso, so
                // later entries ask before replacing it.
                if (oggettoTimeStampSecondScreen.get("eventID").equalsIgnoreCase("12")) {
                    giocoInCorso = true;
                }
                if (oggettoTimeStampSecondScreen.get("eventID").equalsIgnoreCase("15")) {
                    // A web content screen on top is popped first. The entry goes to
                    // IncomingCallActivity as the OGGETTO extra, together with orientation 0.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(getSupportFragmentManager().findFragmentById(R.id.contenitore_fragment_principale) instanceof FragmentWeb)
                                getSupportFragmentManager().popBackStack();
                            Intent intent = new Intent(HomeSmartPhone.this, IncomingCallActivity.class);
                            intent.putExtra("OGGETTO", oggettoTimeStampSecondScreen);
                            intent.putExtra("orientation", 0);
                            startActivity(intent);
                        }
                    });
                } else if (oggettoTimeStampSecondScreen.get("eventID").equalsIgnoreCase("13") && !stoVedendoVideo) {
                    // VideoActivity starts only while the video flag is clear, and its result
                    // comes back with request code 1000. A second entry with eventID 13 while the
                    // flag is set falls through to the web branch below.
                    stoVedendoVideo = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent inte = new Intent(HomeSmartPhone.this, VideoActivity.class);
                            inte.putExtra("OGGETTO", oggettoTimeStampSecondScreen);
                            startActivityForResult(inte, 1000);
                        }
                    });
                } else {
                    // Each web entry clears the video flag, so a later video entry can play again.
                    stoVedendoVideo = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textSync.setText("E' arrivato un Super contenuto per te.");
                            FragmentWeb webs = new FragmentWeb();
                            try {
                                // The stored token is URL-encoded and added after an ampersand.
                                // The setLink flags differ only for games (eventID 12, second
                                // flag) and web frames (eventID 9, third flag).
                                if(oggettoTimeStampSecondScreen.get("eventID").equalsIgnoreCase("12"))
                                    webs.setLink(oggettoTimeStampSecondScreen.get("link")+"&token="+ URLEncoder.encode(getSharedPreferences("SUPER_PREFERENCES", MODE_PRIVATE).getString("token", "token"), "UTF-8"),false,true,false);
                                else if(oggettoTimeStampSecondScreen.get("eventID").equalsIgnoreCase("9"))
                                    webs.setLink(oggettoTimeStampSecondScreen.get("link")+"&token="+ URLEncoder.encode(getSharedPreferences("SUPER_PREFERENCES", MODE_PRIVATE).getString("token", "token"), "UTF-8"),false,false,true);
                                else
                                    webs.setLink(oggettoTimeStampSecondScreen.get("link")+"&token="+ URLEncoder.encode(getSharedPreferences("SUPER_PREFERENCES", MODE_PRIVATE).getString("token", "token"), "UTF-8"),false,false,false);

                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            webs.setEvento(oggettoTimeStampSecondScreen.get("eventname"));
                            try{
                                // fullscreen must be the text true. In that case portrait set to
                                // true locks portrait orientation, any other value locks
                                // landscape, and both bars are hidden.
                                if(Boolean.parseBoolean(oggettoTimeStampSecondScreen.get("fullscreen"))){
                                    System.out.println("POLDONE FULLSCREEN");
                                    if(Boolean.parseBoolean(oggettoTimeStampSecondScreen.get("portrait"))) {
                                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                        System.out.println("POLDONE PORTRAIT");
                                    }else{
                                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                        System.out.println("POLDONE LANDSCAPE");
                                    }
                                    nascondiBarre();
                                }else{
                                    System.out.println("POLDONE NO FULLSCREEN");
                                }
                                // The page is pushed onto the back stack above the tab screen.
                                // Back, the stop branch of the sync button and a blank entry each
                                // remove it.
                                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_up, android.R.anim.fade_out, android.R.anim.fade_in, R.anim.slide_out_bottom).addToBackStack(null).replace(R.id.contenitore_fragment_principale, webs).commit();
                            }catch(Exception e){
                                // Failures while opening are printed and not rethrown, so
                                // detection goes on.
                                e.printStackTrace();
                            }

                        }
                    });

                }
            } else {
                Log.d("POLDO","4");
            }
        }else{

            Log.d("POLDO","BLANK");
            // The screen is cleared, so the link that comes next opens even if it was the last one.
            linkCorrente = "";
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing is posted to the main thread because this method is reached from
                    // detection callbacks.
                    buttaBackstack();
                }
            });
        }
    }

    /**
     * Updates the header from ranking data. The avatar changes only for a non-null, non-empty
     * address, and the data goes to the ranking fragment only while it is showing.
     */
    @Override
    protected void aggiornaClassifica(OggettoClassifica obj) {

        username.setText(obj.get("nickname"));
        numeroStelline.setText(obj.get("stelline"));
        if (obj.get("avatar")!=null && !obj.get("avatar").equalsIgnoreCase("")){
            ImageLoader.getInstance().displayImage(obj.get("avatar"),avatar,Controllore.options);
        }
        Fragment principale = getSupportFragmentManager().findFragmentById(R.id.contenitore_fragment_principale);
        if (principale != null && principale instanceof FragmentClassifica) {
            ((FragmentClassifica) principale).aggiornaGrafica(obj);
        }
    }

    /**
     * Applies the account status. Its number decides which menu rows appear, whether registration
     * is enabled, and which label is stored in Controllore.statoUtente. An empty status string
     * changes nothing, not even the screen.
     */
    @Override
    protected void aggiornaStatus(OggettoStatus obj, boolean switchFragment) {

        String status=obj.get("status");
        if(status.length()>0)
        {
            // The status must be an integer string. Values outside 0 to 6 leave the menu rows as
            // they were but still store the number and allow the screen switch.
            state=Integer.parseInt(obj.get("status"));
            switch (Integer.parseInt(obj.get("status")))
            {
                case 0:
                    //UTENTE TEMPORANEO
                    textviewRegistrati.setTextColor(Color.WHITE);
                    datiGenitore.setVisibility(View.GONE);
                    registrati.setEnabled(true);
                    DatiPersonali.setVisibility(View.GONE);
                    cambiaPassword.setVisibility(View.GONE);
                    Controllore.getInstance().statoUtente="TEMPORANEO";
                    break;
                case 1:
                    //IN MODERAZIONE (uguale a 3)
                    datiGenitore.setVisibility(View.VISIBLE);
                    registrati.setEnabled(false);
                    textviewRegistrati.setTextColor(Color.GRAY);
                    DatiPersonali.setVisibility(View.VISIBLE);
                    cambiaPassword.setVisibility(View.GONE);
                    Controllore.getInstance().statoUtente="IN MODERAZIONE";
                    break;
                case 2:
                    datiGenitore.setVisibility(View.GONE);
                    registrati.setEnabled(true);
                    textviewRegistrati.setTextColor(Color.WHITE);
                    DatiPersonali.setVisibility(View.GONE);
                    cambiaPassword.setVisibility(View.GONE);
                    Controllore.getInstance().statoUtente="MODERAZIONE RIFIUTATA";
                    break;
                case 3:
                    datiGenitore.setVisibility(View.VISIBLE);
                    registrati.setEnabled(false);
                    textviewRegistrati.setTextColor(Color.GRAY);
                    DatiPersonali.setVisibility(View.VISIBLE);
                    cambiaPassword.setVisibility(View.GONE);
                    Controllore.getInstance().statoUtente="IN ACCETTAZIONE GENITORE";
                    break;
                // The server message is shown in a dialog whose Ok only closes it; after that the
                // rows match statuses 1 and 3.
                case 4:
                    AlertDialog.Builder builder=new AlertDialog.Builder(this);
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
                    Controllore.getInstance().statoUtente="GENITORE NON ACCETTATO";
                    break;
                // Status 5 is the only one that shows the password change row.
                case 5:
                    datiGenitore.setVisibility(View.GONE);
                    registrati.setEnabled(false);
                    textviewRegistrati.setTextColor(Color.GRAY);
                    DatiPersonali.setVisibility(View.VISIBLE);
                    cambiaPassword.setVisibility(View.VISIBLE);
                    Controllore.getInstance().statoUtente="REGISTRATO";
                    break;
                case 6:
                    datiGenitore.setVisibility(View.GONE);
                    registrati.setEnabled(false);
                    textviewRegistrati.setTextColor(Color.GRAY);
                    DatiPersonali.setVisibility(View.VISIBLE);
                    cambiaPassword.setVisibility(View.GONE);
                    Controllore.getInstance().statoUtente="REGISTRATO NON LOGGATO";
                    break;
            }
            // With switchFragment, the view goes back to the home tab with an empty back stack.
            // onCreate passes false because its own home click already does this.
            if(switchFragment){
                selezioneMenu(1);
                buttaBackstack();
                getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out)
                        .replace(R.id.contenitore_fragment_principale,new FragmentHomeSmartphone()).commit();
            }
        }

    }

    /**
     * If there are pushed screens, Back pops one. If there are none, it asks before closing, and
     * Si stops a running listener before finish.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setMessage("Vuoi chiudere l'app?");
            builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(ascoltatore!=null && ascoltatore.isListening())
                        ascoltatore.stopAnalyze();
                    finish();
                }
            });
            builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Pops every back stack entry at once and synchronously, so a replace committed right after
     * starts from an empty stack. With an empty stack nothing happens.
     */
    @Override
    public void buttaBackstack() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Updates the header from notification data and passes the data to the notifications fragment
     * only while it is showing.
     */
    @Override
    protected void aggiornaNotifiche(Notifiche obj) {
        username.setText(obj.get("nickname"));
        numeroStelline.setText(obj.get("stelline"));
        Fragment principale = getSupportFragmentManager().findFragmentById(R.id.contenitore_fragment_principale);
        if(principale!=null && principale instanceof FragmentNotifiche)
        {
            ((FragmentNotifiche)principale).aggiornaGrafica(obj);
        }
    }


    /**
     * Replays the sync button click after its permission check. The click stops listening if it is
     * running and otherwise takes the start path through chiamataMessage.
     */
    @Override
    public void fairipartireAscolto() {
        startSync.performClick();
    }

    /**
     * A non-empty messagebox must be confirmed with the continue button before listening starts,
     * and the no button leaves sync idle. An empty messagebox starts listening at once.
     */
    @Override
    protected void aggiornaMessage(OggettoMessage obj) {

        if(obj.get("messagebox").length()!=0){
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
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
        }else{
            clickMessage();
        }
    }

    /**
     * Starts analysis with this activity as context and switches the sync widgets to their waiting
     * look: navigation is locked and the arrows spin. ascoltatore is created by the sync click
     * before chiamataMessage runs.
     */
    private void clickMessage(){
        //ANALITYCS
        EasyTracker.getInstance(this).send(MapBuilder.createEvent("SINCRONIZZAZIONE", "SINCRONIZZAZIONE_START", null, null).build());
        Log.d("POLDO","BBBB");
        textSync.setText("Aspetta! Connessione in corso!");
        ascoltatore.startAnalyze(this);
        startSyncOn.setVisibility(View.VISIBLE);
        setNavigazioneAbilitata(false);
        frecceSync.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
        frecceSync.setImageResource(R.drawable.sync_arrows);
    }

    /**
     * Hides both bars for fullscreen entries in chiamaWeb; mostraBarre shows both again.
     */
    public void nascondiBarre(){
        findViewById(R.id.barra_alta).setVisibility(View.GONE);
        findViewById(R.id.barra_bassaa).setVisibility(View.GONE);
    }

    public void mostraBarre(){
        findViewById(R.id.barra_alta).setVisibility(View.VISIBLE);
        findViewById(R.id.barra_bassaa).setVisibility(View.VISIBLE);
    }
}
