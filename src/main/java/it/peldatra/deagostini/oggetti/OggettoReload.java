/*
 * String map that also holds one OggettoBackground and one OggettoIntro. Each is null until its
 * setter runs, and the getters return exactly what was stored, null included.
 */
package it.peldatra.deagostini.oggetti;

import java.util.HashMap;

public class OggettoReload extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;
	
	private OggettoBackground background = null;
	private OggettoIntro intro = null;

	public OggettoBackground getBackground() {
		return background;
	}

	public void setBackground(OggettoBackground bkg) {
		this.background = bkg;
	}

	public OggettoIntro getIntro() {
		return intro;
	}

	public void setIntro(OggettoIntro intro) {
		this.intro = intro;
	}

}
