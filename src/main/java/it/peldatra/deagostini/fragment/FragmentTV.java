/*
 * Shows a TV guide as a ViewPager of days, with a label for the day on screen and two arrow
 * buttons that page left and right. onCreateView builds the view and shows a spinner. Each
 * onResume hands this fragment to the activity's chiamataEpg. aggiornaGrafica fills the pager from
 * an Epg and hides the spinner, while chiudiCaricamento only hides it.
 */
package it.peldatra.deagostini.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import it.peldatra.deagostini.HomeSmartPhone;
import it.peldatra.deagostini.R;
import it.peldatra.deagostini.SuperActivity;
import it.peldatra.deagostini.oggetti.Epg;

public class FragmentTV extends Fragment {
	private View mainView = null;
	private ViewPager pager = null;
	private TextView giorno = null;
	private ImageView frecciaDestra = null;
	private ImageView frecciaSinistra = null;
	private ProgressBar prog = null;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.tv, container, false);
		init();
		initListener();
		EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("ACCESSO AREA", "IN TV", null, null).build());
		// Phone layouts cast the host to HomeSmartPhone, so there this fragment must sit in that
		// activity; tablets skip both calls.
		if (!getResources().getBoolean(R.bool.isTablet)) {
			((HomeSmartPhone) getActivity()).abilitaMenu(true);
			((HomeSmartPhone) getActivity()).nascondiBarra(false);
		}
		return mainView;
	}

	@Override
	public void onResume() {
		((SuperActivity) getActivity()).chiamataEpg(this);
		super.onResume();
	}

	/** Metodo per inizializzare la grafica */
	private void init() {
		pager = (ViewPager) mainView.findViewById(R.id.pager_tv);
		giorno = (TextView) mainView.findViewById(R.id.giorno);
		frecciaDestra = (ImageView) mainView.findViewById(R.id.freccia_destra);
		frecciaSinistra = (ImageView) mainView.findViewById(R.id.freccia_sinistra);
		prog = (ProgressBar) mainView.findViewById(R.id.progress_tv);
		prog.setVisibility(View.VISIBLE);
	}

	/** Metodo per inizializzare i listener */
	private void initListener() {
		frecciaDestra.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ViewPager clamps the requested index to its page range, so on the last page the
				// right arrow leaves it there; before an adapter is set nothing moves.
				pager.setCurrentItem(pager.getCurrentItem() + 1, true);
			}
		});

		frecciaSinistra.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Example: on page 0, 0 - 1 = -1 is clamped back to page 0.
				pager.setCurrentItem(pager.getCurrentItem() - 1, true);
			}
		});
	}

	/** Metodo per aggiornare la grafica dell'epg */
	public void aggiornaGrafica(final Epg epg) {
		prog.setVisibility(View.GONE);
		pager.setAdapter(new EpgAdapter(getActivity(), epg.getListaGiorni()));
		// getFirst expects at least one day; the label starts on the first day, and the listener
		// below keeps it matched to the selected page index.
		giorno.setText(epg.getListaGiorni().getFirst().get("dayOfWeek"));
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				giorno.setText(epg.getListaGiorni().get(position).get("dayOfWeek"));
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/** Metodo per nascondere la progress bar */
	public void chiudiCaricamento() {
		// The null check covers a call that arrives before onCreateView has run init.
		if (prog != null && prog.getVisibility() == View.VISIBLE) {
			prog.setVisibility(View.GONE);
		}
	}

}
