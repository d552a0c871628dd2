/*
 * Feeds live microphone audio to a watermark detector and forwards each payload it reports to the
 * OnNewEventListener set here. startAnalyze builds the detector with the licence from
 * Controllore's config, opens a mono 16-bit 44100 Hz recorder and starts a reader thread that
 * pushes every non-empty read into the detector. stopAnalyze clears the shared volatile flag,
 * waits for that thread, then stops and releases the recorder and destroys the detector. The
 * detector reports back through onPayload, onAlarm and onDebug.
 */
package it.peldatra.deagostini.audiocapture;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.pelvivex.syncnow.AwmSyncDetector;
import com.pelvivex.syncnow.AwmSyncDetectorFactory;
import com.pelvivex.syncnow.AwmSyncDetectorListener;

import it.peldatra.deagostini.tools.Controllore;
import it.peldatra.deagostini.tools.Ids;

/**
 * Registra il microfono su un thread proprio e passa l'audio al detector del watermark;
 * ogni payload del detector arriva al listener impostato.
 */
public class Ascoltatore implements AwmSyncDetectorListener {

	private static final int SAMPLE_RATE = 44100;
	private static final int CODA_IN_SECONDI = 10;

	private OnNewEventListener listener = null;
	private AwmSyncDetector detector = null;
	private AudioRecord recorder = null;
	private Thread thread = null;
	/**
	 * Volatile because it is written by the caller and read in the loop of the reader thread.
	 */
	private volatile boolean listening = false;

	public void setOnNewEventListener(OnNewEventListener listener) {
		this.listener = listener;
	}

	public boolean isListening() {
		return listening;
	}

	public void startAnalyze(Context context) {
		// A second start while listening is ignored, so only one recorder and one reader thread
		// exist at a time.
		if (listening)
			return;
		detector = AwmSyncDetectorFactory.createAwmSyncDetector(context);
		detector.setListener(this);
		AwmSyncDetector.SdkDetectorType tipo = detector.setLicense(Controllore.getInstance().getConfig().get(Ids.LICENZA));
		Log.d("Ascoltatore", "licenza: " + tipo);
		if (tipo == AwmSyncDetector.SdkDetectorType.DETECTOR_TYPE_SNAP)
			detector.setSnapDetectorParameters(new AwmSyncDetector.SnapDetectorParameters());
		else
			detector.setDetectorParameters(new AwmSyncDetector.DetectorParameters());
		// Rate, one channel and 16 bits must match the AudioRecord format opened below.
		detector.setAudioParameters(SAMPLE_RATE, 1, 16, CODA_IN_SECONDI);
		detector.initialize();

		// At least 4096 bytes: if the platform minimum were 3528, the buffer would still be 4096.
		final int dimensione = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, dimensione);
		recorder.startRecording();
		listening = true;
		// Locals for the thread, so it keeps using these instances after stopAnalyze clears the
		// fields.
		final AudioRecord registratore = recorder;
		final AwmSyncDetector rilevatore = detector;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[dimensione];
				while (listening) {
					int letti = registratore.read(buffer, 0, buffer.length);
					if (letti > 0)
						rilevatore.pushAudioBuffer(buffer, letti);
				}
			}
		}, "Ascoltatore");
		thread.start();
	}

	public void stopAnalyze() {
		listening = false;
		if (thread != null) {
			try {
				// Joining before stop and release means the recorder is not released while the
				// loop is still inside read.
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			thread = null;
		}
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
		}
		AwmSyncDetectorFactory.destroy(detector);
		detector = null;
	}

	@Override
	public void onPayload(PayloadEvent payloadEvent) {
		if (listener != null && payloadEvent != null)
			listener.onNewEvent(payloadEvent);
	}

	@Override
	public void onAlarm(AlarmEvent alarmEvent) {
		if (alarmEvent != null)
			Log.w("Ascoltatore", alarmEvent.type + " " + alarmEvent.code + " " + alarmEvent.message);
	}

	@Override
	public void onDebug(String info) {
		Log.d("Ascoltatore", info);
	}
}
