/*
 * Simulates an incoming phone call using a string map passed under "OGGETTO", which supplies the
 * caller name ("chiamante"), picture ("image") and call audio ("url"). It loops the default
 * ringtone on the alarm stream. Dragging the answer button switches to the in-call view, logs an
 * analytics event and, after 100 ms, replaces the ringtone with the call audio. Rejecting, tapping
 * hang-up or reaching the end of the call audio stops playback and opens EndIncomingCallActivity
 * with the same map and orientation, then finishes. mMediaPlayer is shared state: it holds the
 * ringtone first and the call audio after answering.
 */
package it.peldatra.deagostini;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

public class IncomingCallActivity extends Activity {

	/**
	 * Holds the looping ringtone until rispondi releases it and playSound puts the call-audio
	 * player in its place.
	 */
	private MediaPlayer mMediaPlayer = null;

	private ViewSwitcher switcher = null;

	/**
	 * Touch x of the first press on the reject button. It is set only while still 0, so every
	 * later drag is measured against that first press.
	 */
	int initialXRifiuta = 0;

	/**
	 * Captured on the first press. The margins saved with it in leftRifiuta and rightRifiuta are
	 * restored whenever the finger lifts.
	 */
	private LayoutParams paramsRifiuta = null;

	int leftRifiuta = 0;

	int rightRifiuta = 0;

	int initialXRispondi = 0;

	private LayoutParams paramsRispondi = null;

	int leftRispondi = 0;

	int rightRispondi = 0;

	private HashMap<String, String> oggettoTimeStampSecondScreen;

	@Override
	protected void onDestroy() {
		// Released only when the call screen goes, so a pause and return can still hang up or answer.
		mMediaPlayer.release();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.incoming_call);

		oggettoTimeStampSecondScreen = (HashMap<String, String>)getIntent().getExtras().getSerializable("OGGETTO");

		// A missing extra gives portrait, and values other than 0 or 1 request nothing.
		switch (getIntent().getIntExtra("orientation", 0)){
			case 0:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case 1:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
		}

		TextView nome = (TextView) findViewById(R.id.nome);

		nome.setText(oggettoTimeStampSecondScreen.get("chiamante"));

		switcher = (ViewSwitcher)findViewById(R.id.viewSwitcher1);
		// Keeps the display awake for as long as the call screen is visible.
		switcher.setKeepScreenOn(true);

		ImageLoader.getInstance().displayImage(oggettoTimeStampSecondScreen.get("image").toString(), (ImageView) findViewById(R.id.immagine_chiamante));

		// If the ringtone cannot be opened or started, the error is only logged and the screen
		// still appears.
		try
		{
			Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			playRingtone(alert);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Dragging the answer button to the right past 150px answers the call
		((ImageView)findViewById(R.id.rispondi)).setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getActionMasked()){
					case MotionEvent.ACTION_DOWN:
						if(initialXRispondi == 0){
							initialXRispondi = (int) event.getX();
						}
						if(paramsRispondi == null){
							paramsRispondi =(LayoutParams) ((ImageView)findViewById(R.id.rispondi)).getLayoutParams();
							leftRispondi = paramsRispondi.leftMargin;
							rightRispondi = paramsRispondi.rightMargin;
						}

						break;

					case MotionEvent.ACTION_MOVE:
						int currentX = (int) event.getX();

						LayoutParams params = (LayoutParams) ((ImageView)findViewById(R.id.rispondi)).getLayoutParams();

						// Both margins shift by the finger's offset from the first press. For
						// example, with leftMargin 20, initialX 40 and currentX 70, left becomes
						// 50 and the right margin drops by 30.
						int left = params.leftMargin + (currentX -  initialXRispondi) ;
						int right = params.rightMargin - (currentX -  initialXRispondi);

						// A move is applied only while the new left margin stays positive.
						if(left > 0){
							params.rightMargin = right;
							params.leftMargin=left;
							((ImageView)findViewById(R.id.rispondi)).setLayoutParams(params);
						}

						// Removing the listener makes the answer fire once, even if further move
						// events arrive.
						if(left > 150){
							rispondi();
							((ImageView)findViewById(R.id.rispondi)).setOnTouchListener(null);
						}

						break;

					case MotionEvent.ACTION_UP:

						// Restores the margins saved on the first press, so the button snaps back
						// when released.
						paramsRispondi.rightMargin = rightRispondi;
						paramsRispondi.leftMargin=leftRispondi;

						((ImageView)findViewById(R.id.rispondi)).setLayoutParams(paramsRispondi);

						break;
				}

				return true;
			}
		});
		// Dragging the reject button to the left past 150px hangs up
		((ImageView)findViewById(R.id.rifiuta)).setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getActionMasked()){
					case MotionEvent.ACTION_DOWN:
						if(initialXRifiuta == 0){
							initialXRifiuta = (int) event.getX();
						}
						if(paramsRifiuta == null){
							paramsRifiuta =(LayoutParams) ((ImageView)findViewById(R.id.rifiuta)).getLayoutParams();
							leftRifiuta = paramsRifiuta.leftMargin;
							rightRifiuta = paramsRifiuta.rightMargin;
						}

						break;

					case MotionEvent.ACTION_MOVE:
						int currentX = (int) event.getX();

						LayoutParams params = (LayoutParams) ((ImageView)findViewById(R.id.rifiuta)).getLayoutParams();

						int left = params.leftMargin + (currentX -  initialXRifiuta) ;
						int right = params.rightMargin - (currentX -  initialXRifiuta);

						// Mirrors the answer button: a move is applied only while the left margin
						// stays negative, i.e. to the left.
						if(left < 0){
							params.rightMargin = right;
							params.leftMargin=left;
							((ImageView)findViewById(R.id.rifiuta)).setLayoutParams(params);
						}

						// The listener is cleared so that the hang-up happens only once.
						if(left < -150){
							attacca();
							((ImageView)findViewById(R.id.rifiuta)).setOnTouchListener(null);
						}

						break;

					case MotionEvent.ACTION_UP:

						paramsRifiuta.rightMargin = rightRifiuta;
						paramsRifiuta.leftMargin=leftRifiuta;

						((ImageView)findViewById(R.id.rifiuta)).setLayoutParams(paramsRifiuta);

						break;
				}

				return true;
			}
		});

		((ImageView)findViewById(R.id.riaggancia)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Stops whichever player is current, which is the call audio once the call has
				// been answered, and then ends the call the same way a reject does.
				mMediaPlayer.stop();

				Intent intent = new Intent(IncomingCallActivity.this, EndIncomingCallActivity.class);
				intent.putExtra("OGGETTO", oggettoTimeStampSecondScreen);
				intent.putExtra("orientation", getIntent().getIntExtra("orientation", 0));
				startActivity(intent);

				finish();
			}
		});
	}

	/**
	 * prepare() is synchronous, so a bad source or playback error is thrown to the caller. The
	 * player loops until it is stopped.
	 */
	private void playRingtone(Uri alert) throws Exception {

		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setDataSource(this, alert);
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
		mMediaPlayer.setLooping(true);
		mMediaPlayer.prepare();
		mMediaPlayer.start();
	}

	/**
	 * Replaces mMediaPlayer with a one-shot player on the music stream. When playback completes,
	 * it opens the end screen just as hanging up does.
	 */
	private void playSound(Uri alert) throws Exception {

		mMediaPlayer = new MediaPlayer();

		mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {

				Intent intent = new Intent(IncomingCallActivity.this, EndIncomingCallActivity.class);
				intent.putExtra("OGGETTO", oggettoTimeStampSecondScreen);
				intent.putExtra("orientation", getIntent().getIntExtra("orientation", 0));
				startActivity(intent);

				finish();
			}
		});

		mMediaPlayer.setDataSource(this, alert);
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.prepare();
		mMediaPlayer.start();
	}

	/**
	 * Shows the switcher's next view and sends the answer event. The audio swap is posted to run
	 * 100 ms later on the current thread's looper.
	 */
	private void rispondi(){

		switcher.showNext();

		EasyTracker.getInstance(this).send(MapBuilder.createEvent("CALL WIDGET", "RISPOSTA_CALL", null, null).build());

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				// The ringtone player has to be released here, because playSound overwrites the
				// field and the old player could no longer be reached.
				mMediaPlayer.stop();
				mMediaPlayer.release();

				try
				{
					// A bad URL or playback failure is only logged, which leaves the in-call view
					// showing with no audio and no automatic end screen.
					Uri alert1 = Uri.parse(oggettoTimeStampSecondScreen.get("url").toString());
					playSound(alert1);
				}
				catch(Exception e1)
				{

					e1.printStackTrace();
				}
			}
		}, 100);
	}

	/**
	 * Finishing removes the ringing screen, so the back button does not return to it from the end
	 * screen.
	 */
	private void attacca(){

		mMediaPlayer.stop();

		Intent intent = new Intent(IncomingCallActivity.this, EndIncomingCallActivity.class);
		intent.putExtra("OGGETTO", oggettoTimeStampSecondScreen);
		intent.putExtra("orientation", getIntent().getIntExtra("orientation", 0));
		startActivity(intent);

		finish();
	}
}
