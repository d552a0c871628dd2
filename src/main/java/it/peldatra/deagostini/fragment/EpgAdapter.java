/*
 * Pages a program guide by day: each ViewPager page is a ListView built in code and filled by
 * EpgGiornalieroAdapter with that day's programs. On the first day the list scrolls near the first
 * program not yet over, found by cercaInOnda. Tapping a program stores it in the shared
 * Controllore and replaces the main container with a detail fragment chosen by the activity type,
 * adding a back-stack entry.
 */
package it.peldatra.deagostini.fragment;

import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import it.peldatra.deagostini.HomeSmartPhone;
import it.peldatra.deagostini.HomeTablet;
import it.peldatra.deagostini.R;
import it.peldatra.deagostini.oggetti.Day;
import it.peldatra.deagostini.oggetti.Program;
import it.peldatra.deagostini.tools.Controllore;

import java.util.LinkedList;

public class EpgAdapter extends PagerAdapter {


	/**
	 * One page per day, in list order.
	 */
	private LinkedList<Day> listaGiorni;
	private FragmentActivity activity;

	public EpgAdapter(FragmentActivity activity, LinkedList<Day> giorni) {
		this.activity = activity;
		listaGiorni = giorni;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
	public int getCount() {
		// The count follows the list passed in at construction; later edits to it need
		// notifyDataSetChanged on this adapter.
		return listaGiorni.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		
		
		// Each page's list is created in code; no layout is inflated.
		ListView lista = new ListView(activity);
		lista.setDivider(null);
		lista.setVerticalScrollBarEnabled(false);
		lista.setCacheColorHint(Color.TRANSPARENT);
		lista.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		
	    EpgGiornalieroAdapter adapter = new EpgGiornalieroAdapter(activity, listaGiorni.get(position).getListaProgrammi());
		lista.setAdapter(adapter);
		
		// Only the first day gets the scroll-to-current selection; other days start at the top.
		if(position == 0){
			lista.setSelection(cercaInOnda(listaGiorni.get(position).getListaProgrammi()));
		}
		
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The captured final position picks this page's day, and pos is the row index
				// within that day.
				Controllore.getInstance().setProgramma(listaGiorni.get(position).getListaProgrammi().get(pos));
				// Phone and tablet homes get different detail fragments; with any other activity
				// type the program is stored but no navigation happens.
				if(activity instanceof HomeSmartPhone){
					activity.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.contenitore_fragment_principale, new FragmentTVDettaglio(), "POLDOOOO").commit();
				}else if(activity instanceof HomeTablet){
					activity.getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.contenitore_fragment_principale, new FragmentTVDettaglioTablet(), "POLDOOOO").commit();
				}
		}});
		
		
		((ViewPager) container).addView(lista);
	     
		return lista;
	}
	
	// Returns the position just before the first program that is not yet over
	private int cercaInOnda(LinkedList<Program> linkedList) {
		for (Program pro : linkedList) {
			// Boolean.parseBoolean treats anything other than "true" (any case), including null,
			// as false, so such a program counts as not over.
			if(!Boolean.parseBoolean(pro.get("passato"))){
				// Example: flags true, true, false give index 2 and a result of 1; if the first
				// program is already not over, the result is -1.
				return linkedList.indexOf(pro) - 1;
			}
		}
		
		// Reached when every program is over or the list is empty.
		return 0;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}
}
