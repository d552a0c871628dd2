/*
 * Full-screen player for the link of a TimeStamp passed as the serializable extra OGGETTO, which
 * the activity needs to find in its intent. A close image sits in the top-right corner over the
 * video. Either a tap on it or the end of playback finishes the activity.
 */
package it.peldatra.deagostini;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import it.peldatra.deagostini.oggetti.TimeStamp;
import it.peldatra.deagostini.tools.Ids;

/**
 * Riproduce il video dello spot (eventID 13) e si chiude alla fine o con il tasto chiudi.
 */
public class VideoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		TimeStamp oggetto = (TimeStamp) getIntent().getSerializableExtra("OGGETTO");

		FrameLayout contenitore = new FrameLayout(this);
		VideoView video = new VideoView(this);
		contenitore.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		ImageView chiudi = new ImageView(this);
		chiudi.setImageResource(R.drawable.btn_chiudi);
		// Added after the VideoView, so the FrameLayout draws it on top of the video.
		contenitore.addView(chiudi, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		setContentView(contenitore);

		chiudi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		// The URI comes from the Ids.LINK field of the passed object, and playback starts at once
		// with both listeners already in place.
		video.setVideoURI(Uri.parse(oggetto.get(Ids.LINK)));
		video.start();
	}
}
