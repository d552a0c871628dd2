package it.peldatra.deagostini.tools;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Contiene dei tool di uso generico.
 * 
 * Al momento ha solamente un metodo di recupero del
 * DEVICE ID.
 *
 */
public class Tools {

	/**
	 * Created lazily without synchronization, like Controllore.
	 */
	private static Tools instance = null;

	/**
	 * @return the instance
	 */
	public static Tools getInstance() {
		if (instance == null) {
			instance = new Tools();
		}
		return instance;
	}

	private Tools() {

	}
	
	/**
	 * Tenta di recuperare un identificativo del device che sia univoco 
	 * per l'istanza dell'applicazione.
	 * Si usa l'ANDROID_ID; se questo
	 * e' il valore noto non univoco si ricava un UUID dal device id
	 * del telefono oppure uno casuale.
	 */
	public String guessDeviceId(Context context) {
		String devId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// getString may return null: then a random UUID stands in, as below without a phone id.
		if (devId == null) {
			devId = UUID.randomUUID().toString();
		}
		//VERIFICA
		if (devId.equalsIgnoreCase("9774d56d682e549c")) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Needs the phone-state permission and may return null, e.g. on devices without
			// telephony.
			final String tmDevice = tm.getDeviceId();
		    // A name-based UUID gives the same result for the same device id each time; the random
		    // UUID changes on every call.
		    UUID deviceUuid = tmDevice != null ? UUID.nameUUIDFromBytes(tmDevice.getBytes()) : UUID.randomUUID();
		    devId = deviceUuid.toString();
		}
		return devId;
	}
}
