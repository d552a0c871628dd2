/*
 * Shows a secondary panel with an event name, an optional image and an optional description, all
 * read from a TimeStamp passed in through setTimeStamp. onCreateView inflates the layout and looks
 * up the views in init. It then reads the TimeStamp back from the fragment arguments and fills the
 * views, hiding each container whose value is empty.
 */
package it.peldatra.deagostini.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.peldatra.deagostini.R;
import it.peldatra.deagostini.oggetti.TimeStamp;
import it.peldatra.deagostini.tools.Controllore;

public class FragmentWebSecondario extends Fragment {

	private View mainView = null;
	
	private ImageView immagineWidget = null;
	private TextView nomeWidget = null;
	private TextView descrizioneWidget = null;
	private TimeStamp timestamp = null;
	private LinearLayout linearTesto = null;
	private LinearLayout linearImmagine = null;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		mainView = inflater.inflate(R.layout.web_secondaria, container, false);
		init();
		initListener();

        // Read from the arguments rather than the field, so it also works after recreation.
        // getArguments() is non-null only if setTimeStamp was called before the fragment was
        // created.
        timestamp = (TimeStamp) getArguments().getSerializable("timestamp");
        nomeWidget.setText(timestamp.get("eventname"));
        // An empty image URL hides the whole image container instead of leaving a blank image
        // view. The description below follows the same rule.
        if(!timestamp.get("immagine").equalsIgnoreCase("")) {
        	// Loads asynchronously using the shared display options from Controllore.
        	ImageLoader.getInstance().displayImage(timestamp.get("immagine"), immagineWidget, Controllore.options);
        } else {
        	linearImmagine.setVisibility(View.GONE);
        }
        if(!timestamp.get("descrizione").equalsIgnoreCase("")) {
        	descrizioneWidget.setText(timestamp.get("descrizione"));
        } else {
        	linearTesto.setVisibility(View.GONE);
        }
		
		return mainView;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		
		linearTesto = (LinearLayout) mainView.findViewById(R.id.linear_testo);
		linearImmagine = (LinearLayout) mainView.findViewById(R.id.linear_immagine);
		
		immagineWidget = (ImageView) mainView.findViewById(R.id.immagine_widget);
        nomeWidget = (TextView) mainView.findViewById(R.id.titolo_widget);
        descrizioneWidget = (TextView) mainView.findViewById(R.id.descrizione_widget);
	}
	
	private void initListener() {
	}
	
	/**
	 * Must be called before the fragment is added, because onCreateView needs the argument.
	 */
	public void setTimeStamp(TimeStamp time) {
		this.timestamp = time;
		// negli argomenti, per ritrovarlo quando il sistema ricrea il fragment
		Bundle argomenti = new Bundle();
		argomenti.putSerializable("timestamp", time);
		setArguments(argomenti);
	}	
}
