package it.peldatra.deagostini.audiocapture;

import com.pelvivex.syncnow.AwmSyncDetectorListener;

/**
 * Riceve i payload riconosciuti dal detector audio.
 */
public interface OnNewEventListener {

	public void onNewEvent(AwmSyncDetectorListener.PayloadEvent event);
}
