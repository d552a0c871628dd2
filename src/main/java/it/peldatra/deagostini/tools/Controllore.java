/*
 * Process-wide holder of shared client state. It keeps one lazily created instance with the login
 * flag, config, reload, registration and status objects, the avatar list and position, a typeface,
 * the current Program and a string to share. Each value is read and written through plain getter
 * and setter pairs. Two static image-loader option sets sit alongside for display calls.
 */
package it.peldatra.deagostini.tools;

import android.graphics.Typeface;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import it.peldatra.deagostini.R;
import it.peldatra.deagostini.oggetti.Avatar;
import it.peldatra.deagostini.oggetti.Config;
import it.peldatra.deagostini.oggetti.OggettoHome;
import it.peldatra.deagostini.oggetti.OggettoRegistrazione;
import it.peldatra.deagostini.oggetti.OggettoReload;
import it.peldatra.deagostini.oggetti.OggettoStatus;
import it.peldatra.deagostini.oggetti.Program;

import java.util.LinkedList;

/**
 * Usata come classe jolly a livello di controllo info per i vari componenti
 * gestisce il login utente (userLogged). 
 *
 */
public class Controllore {
	
	/**
	 * Created by the first getInstance call and reused afterwards.
	 */
	private static Controllore instance = null;
	/**
	 * Image options: cache loaded images on disk, fade each bitmap in over 600 ms, and start
	 * loading with no delay.
	 */
	public static DisplayImageOptions options = new DisplayImageOptions.Builder()
	.cacheOnDisc(true)
	.displayer(new FadeInBitmapDisplayer(600))
	.delayBeforeLoading(0)
	.build();
	
	/**
	 * Like options, but shows the super_bkg_splash drawable while loading, when the URI is empty
	 * and when loading fails.
	 */
	public static DisplayImageOptions optionsHome = new DisplayImageOptions.Builder()
	.cacheOnDisc(true)
	.showImageForEmptyUri(R.drawable.super_bkg_splash)
	.showImageOnFail(R.drawable.super_bkg_splash)
	.displayer(new FadeInBitmapDisplayer(600))
	.showStubImage(R.drawable.super_bkg_splash)
	.delayBeforeLoading(0)
	.build();
	
	/**
	 * State starts as false, null, zero or an empty string until a setter runs, so most getters
	 * can return null.
	 */
	private boolean userLogged = false;
	private Config config = null;
	private OggettoReload reload = null;
	private OggettoRegistrazione registrazione = null;
	private LinkedList<Avatar> listaAvatar = null;
	private Typeface borisBlack = null;
	private Program program = null;
	private OggettoHome oggettoHome = null;
	private String daCondividere = "";
	private int posizioneAvatar = 0;
	/**
	 * Public and mutable; read and written directly, with no accessor.
	 */
	public String ID_PUSH = "";
	public String statoUtente = "";
	private OggettoStatus status = null;
	
	private Controllore() {
		
	}
	
	/**
	 * Returns the shared instance, building it on the first call; each later call returns that
	 * same object.
	 */
	public static Controllore getInstance() {
		if (instance == null) {
			instance = new Controllore();
		}
		return instance;
	}
	
	public boolean isUserLogged() {
		return userLogged;
	}

	public void setUserLogged(boolean userLogged) {
		this.userLogged = userLogged;
	}

	public OggettoReload getReload() {
		return reload;
	}

	public void setReload(OggettoReload reload) {
		this.reload = reload;
	}

	public Config getConfig() {
		return config;
	}

	public void setConfig(Config config) {
		this.config = config;
	}

	public void setRegistrazione(OggettoRegistrazione registrazione) {
		this.registrazione = registrazione;
	}

	public OggettoRegistrazione getRegistrazione() {
		return registrazione;
	}

	/**
	 * Returns the stored list itself, so a caller's changes are seen by every other reader.
	 */
	public LinkedList<Avatar> getListaAvatar() {
		return listaAvatar;
	}

	public void setListaAvatar(LinkedList<Avatar> listaAvatar) {
		this.listaAvatar = listaAvatar;
	}

	/** True once the avatars request has filled the list with at least one avatar. */
	public boolean avatarCaricati() {
		return listaAvatar != null && !listaAvatar.isEmpty();
	}

	public Typeface getBorisBlack() {
		return borisBlack;
	}

	public void setBorisBlack(Typeface borisBlack) {
		this.borisBlack = borisBlack;
	}

	public void setProgramma(Program program) {
		this.program = program;
	}

	public Program getProgramma() {
		return program;
	}

	public void setOggettoHome(OggettoHome oggettoHome) {
		this.oggettoHome = oggettoHome;
	}

	public OggettoHome getOggettoHome() {
		return oggettoHome;
	}

	public void setOggettoStatus(OggettoStatus oggettoStatus) {
		this.status = oggettoStatus;
	}

	/**
	 * Returns the value stored by setOggettoStatus; the two methods of this pair use different
	 * names.
	 */
	public OggettoStatus getStatus() {
		return status;
	}
	
	/**
	 * Defaults to 0 until setPosizioneAvatar runs; no range check against listaAvatar is made
	 * here.
	 */
	public int getPosizioneAvatar() {
		return posizioneAvatar;
	}

	public void setPosizioneAvatar(int posizioneAvatar) {
		this.posizioneAvatar = posizioneAvatar;
	}

	public void setStringaDaCondividere(String daCondividere) {
		this.daCondividere = daCondividere;
		
	}

	/**
	 * Starts as an empty string, not null, so it can be read before any setter runs.
	 */
	public String getStringaDaCondividere() {
		return daCondividere;
	}

}
