/*
 * Shows the phone home screen: a banner image, thumbnails of the on-air and next programmes, the
 * next start time, and a toggle that folds the on-air panel. The host must be HomeSmartPhone,
 * because the fragment casts getActivity() to call its menu, bar and home-request methods. Tapping
 * a thumbnail stores the first or last entry of the home programme list in Controllore and opens
 * FragmentTVDettaglio. aggiornaGrafica fills the views from those same entries, so thumbnails and
 * click targets stay matched.
 */
package it.peldatra.deagostini.fragment.smartphone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.peldatra.deagostini.HomeSmartPhone;
import it.peldatra.deagostini.R;
import it.peldatra.deagostini.fragment.FragmentTVDettaglio;
import it.peldatra.deagostini.tools.Controllore;

public class FragmentHomeSmartphone extends Fragment {
	private View mainView = null;
	private ImageView image = null, inOnda = null, aSeguire = null,
			frecciaInOnda = null;
	private TextView orario = null;
	private RelativeLayout contenitoreInOnda = null, nascondiInOnda = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.home, container, false);
		init();
		initListener();
		EasyTracker.getInstance(getActivity()).send(
				MapBuilder.createEvent("ACCESSO AREA", "HOME", null, null)
						.build());
		((HomeSmartPhone) getActivity()).abilitaMenu(true);
		((HomeSmartPhone) getActivity()).nascondiBarra(false);
		return mainView;
	}

	@Override
	public void onResume() {
		((HomeSmartPhone) getActivity()).chiamataHome();
		super.onResume();
	}

	private void init() {
		image = (ImageView) mainView.findViewById(R.id.home_home);
		inOnda = (ImageView) mainView.findViewById(R.id.image_in_onda);
		aSeguire = (ImageView) mainView.findViewById(R.id.image_a_seguire);
		frecciaInOnda = (ImageView) mainView
				.findViewById(R.id.image_nascondi_in_onda);
		orario = (TextView) mainView.findViewById(R.id.orario_seguente);
		contenitoreInOnda = (RelativeLayout) mainView
				.findViewById(R.id.contenitore_in_onda);
		nascondiInOnda = (RelativeLayout) mainView
				.findViewById(R.id.contenitore_btn_inonda);
	}

	private void initListener() {
		inOnda.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first list entry drives the on-air thumbnail and the last drives the next
				// one; with a single entry, both thumbnails open the same programme.
				Controllore
						.getInstance()
						.setProgramma(
								Controllore.getInstance().getOggettoHome()
										.getListaProgram().getFirst());
				getActivity().getSupportFragmentManager().beginTransaction()
						.addToBackStack(null)
						.replace(R.id.contenitore_fragment_principale,
								new FragmentTVDettaglio()).commit();
			}
		});
		aSeguire.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Controllore
						.getInstance()
						.setProgramma(
								Controllore.getInstance().getOggettoHome()
										.getListaProgram().getLast());
				getActivity().getSupportFragmentManager().beginTransaction()
						.addToBackStack(null)
						.replace(R.id.contenitore_fragment_principale,
								new FragmentTVDettaglio()).commit();
			}
		});

		nascondiInOnda.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The arrow shows the action a tap will take: it points up while the panel is
				// hidden and down while it is shown.
				if (contenitoreInOnda.getVisibility() == View.VISIBLE) {
					contenitoreInOnda.setVisibility(View.GONE);
					frecciaInOnda
							.setImageResource(R.drawable.live_menu_button_arrow_up);
				} else {
					contenitoreInOnda.setVisibility(View.VISIBLE);
					frecciaInOnda
							.setImageResource(R.drawable.live_menu_button_arrow_down);
				}
			}
		});
	}

	/**
	 * Only the banner uses the url argument; the thumbnails and time are read from Controllore's
	 * home object, which must already hold the programme list.
	 */
	public void aggiornaGrafica(String url) {
		ImageLoader
				.getInstance()
				.displayImage(
						Controllore.getInstance().getOggettoHome()
								.getListaProgram().getFirst()
								.getProgrammaAssociato()
								.get("immaginePiccola"), inOnda,
						Controllore.options);
		ImageLoader
				.getInstance()
				.displayImage(
						Controllore.getInstance().getOggettoHome()
								.getListaProgram().getLast()
								.getProgrammaAssociato()
								.get("immaginePiccola"), aSeguire,
						Controllore.options);
		ImageLoader.getInstance().displayImage(url, image, Controllore.options);
		// The time shown is the "hour" of the last entry, the same one the aSeguire thumbnail
		// opens.
		orario.setText(Controllore.getInstance().getOggettoHome()
				.getListaProgram().getLast().get("hour"));
		int larg = getActivity().getWindowManager().getDefaultDisplay()
				.getWidth();
		// altezza in proporzione 16:9 rispetto alla larghezza dello schermo
		int alt = (larg / 16) * 9;
		// Integer division comes before multiplying: a width of 1080 gives 1080/16 = 67, and 67*9
		// = 603, so each thumbnail is 540 x 301. Both views share this one LayoutParams instance.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(larg / 2, alt / 2);
		inOnda.setLayoutParams(lp);
		aSeguire.setLayoutParams(lp);
	}
}
