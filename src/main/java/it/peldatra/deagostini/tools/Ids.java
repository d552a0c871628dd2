/*
 * Central table of string constants shared across the app, plus two configuration addresses and
 * one action key. The values are case-sensitive and mix naming styles, so code should reuse these
 * constants rather than retype the text. The final ones are compile-time constants that Java
 * inlines into each class that uses them, so changing a value requires those classes to be
 * recompiled.
 */
package it.peldatra.deagostini.tools;

/**
 * Contiene i riferimenti alla maggior 
 * parte delle variabili utilizzate. 
 *
 */
public class Ids {

	/**
	 * Entries through VIEW are sorted by constant name, which makes duplicates easy to spot; the
	 * non-final ones follow afterwards.
	 */
	public static final String ACTIVE = "active";
	public static final String ADV = "adv";
	public static final String ALERT = "alert";
	public static final String AUTOPLAY = "autoplay";
	public static final String AVATAR = "avatar";
	public static final String AVATARS = "avatars";
	public static final String BLANK = "blank";
	public static final String BLOCCANTE = "bloccante";
	public static final String CALL = "call";
	public static final String CALLS = "calls";
	public static final String CLASSIFICA = "classifica";
	public static final String CLASSIFICA_GLOBALE = "classificaGlobale";
	public static final String CLASSIFICA_SETTIMANALE = "classificaSettimanale";
	public static final String COMPLETI = "completi";
	/**
	 * Uppercase value, unlike most of its neighbours. String.equals and HashMap lookups are
	 * case-sensitive, so a lowercase spelling would not match.
	 */
	public static final String CONDIZIONI = "CONDIZIONI";
	public static final String CONFIG = "config";
	public static final String CREDITS = "credits";
	public static final String DATA_DI_NASCITA = "dataNascita";
	public static final String DATI_PERSONALI = "datiPersonali";
	public static final String DAY = "day";
	public static final String DAY_OF_WEEK = "dayOfWeek";
	public static final String DELAY = "delay";
	public static final String DESCRIZIONE = "descrizione";
	public static final String DOPPIO = "DOPPIO";
	public static final String EPG = "epg";
	public static final String EVENTS = "events";
	public static final String EVENT_ID = "eventID";
	/**
	 * EVENT_NAME's value is all lowercase, while EVENT_ID's value keeps a capital ID, so the two
	 * follow no single rule.
	 */
	public static final String EVENT_NAME = "eventname";
	public static final String FULLSCREEN = "fullscreen";
	public static final String GIOCHI = "giochi";
	public static final String HOME = "home";
	public static final String HOUR = "hour";
	public static final String ID = "id";
	public static final String IMMAGINE = "immagine";
	/**
	 * IMMAGINE_GRANDE and IMMAGINE_GRANDE_TRATTINO spell the same words in camelCase and with an
	 * underscore. They are distinct strings, so each must be used where its own spelling appears.
	 */
	public static final String IMMAGINE_GRANDE = "immagineGrande";
	public static final String IMMAGINE_GRANDE_TRATTINO = "immagine_grande";
	/**
	 * Same camelCase-versus-underscore split as the IMMAGINE_GRANDE pair above.
	 */
	public static final String IMMAGINE_PICCOLA = "immaginePiccola";
	public static final String IMMAGINE_PICCOLA_TRATTINO = "immagine_piccola";
	public static final String IMMAGINE_SCHEDA = "immagineScheda";
	public static final String IMPOSTA_PUSH = "impostaPush";
	public static final String INIT_STATUS = "initStatus";
	public static final String ITEM = "item";
	public static final String LICENZA = "licenza";
	public static final String LINK = "link";
	public static final String LIST_PUSHES = "listpushes";
	public static final String LOGIN_URL = "loginURL";
	public static final String LOGIN_URL_TEMP = "loginURLTemp";
	public static final String LOGO = "logo";
	public static final String LOGOUT_URL = "logoutURL";
	public static final String MESSAGE = "message";
	public static final String MESSAGE_BOX = "messagebox";
	public static final String MESSAGGIO = "messaggio";
	public static final String MODIFICA_TERMINI = "modificaTermini";
	public static final String MUTE = "mute";
	public static final String NAME = "name";
	public static final String NICKNAME = "nickname";
	public static final String NOME = "nome";
	public static final String NOME_GLOBALE = "nomeGlobale";
	public static final String NOME_SETTIMANALE = "nomeSettimanale";
	public static final String ONRESUME = "onresume";
	public static final String ORA = "ora";
	public static final String ORIENTATION = "ORIENTATION ";
	public static final String PARTECIPA = "partecipa";
	public static final String PASSATO = "passato";
	public static final String PIANIFICATO = "pianificato";
	public static final String PIANIFICA_VISIONE = "pianificaVisione";
	public static final String PLAY = "play";
	public static final String PLAY_100 = "play100";
	public static final String PLAY_50 = "play50";
	public static final String PORTRAIT = "portrait";
	public static final String POSIZIONE = "posizione";
	/**
	 * Underscore-separated, like the SOCIAL_ and STELLINE_ pairs below, whereas NOME_GLOBALE uses
	 * camelCase. Pick the constant, not the pattern.
	 */
	public static final String POSIZIONE_GLOBALE = "posizione_globale";
	public static final String POSIZIONE_SETTIMANALE = "posizione_settimanale";
	public static final String POSTER = "poster";
	public static final String POSTMESSAGE = "postmessage";
	public static final String PREMI = "premi";
	public static final String PROGRAM = "program";
	public static final String REGISTRAZIONE_UTENTE = "registrazioneUtente";
	public static final String REGISTRAZIONE_UTENTE_TEMP = "registrazioneUtenteTemp";
	public static final String RELOAD = "reload";
	public static final String RESPONSE = "response";
	public static final String SECOND_SCREEN = "secondscreen";
	public static final String SFONDO_GRANDE = "sfondoGrande";
	public static final String SHARED_PREFERENCES_NAME = "SUPER_PREFERENCES";
	public static final String SINGOLI = "singoli";
	public static final String SOCIAL_GLOBALE = "social_globale";
	public static final String SOCIAL_SETTIMANALE = "social_settimanale";
	public static final String STATUS = "status";
	public static final String STELLINE = "stelline";
	public static final String STELLINE_GLOBALE = "stelline_globale";
	public static final String STELLINE_SETTIMANALE = "stelline_settimanale";
	public static final String STOP = "stop";
	public static final String SUCCESS = "success";
	public static final String SYNC_MESSAGE = "sync_message";
	public static final String TIME = "time";
	public static final String TIMESTAMP = "timestamp";
	public static final String TIPO = "tipo";
	public static final String TITOLO = "titolo";
	public static final String TOKEN = "token";
	public static final String TUTELA = "TUTELA";
	public static final String USER = "user";
	/**
	 * The value is written UserID in mixed case, so it differs from both the lowercase user and id
	 * values.
	 */
	public static final String USER_ID = "UserID";
	public static final String USER_LOGGED = "userLogged";
	public static final String VERSION = "version";
	public static final String VIEW = "view";
	/**
	 * Not final, so these two addresses and AZIONE can be reassigned at run time and are not
	 * inlined into callers. The two addresses differ in a single path segment.
	 */
	public static String CONFIG_URL_SMARTPHONE = "http://config-server.example/xml/VERSION/2/DEVICEID/config";
	public static String CONFIG_URL_TABLET = "http://config-server.example/xml/VERSION/1/DEVICEID/config";
	public static String AZIONE = "azione";
}
