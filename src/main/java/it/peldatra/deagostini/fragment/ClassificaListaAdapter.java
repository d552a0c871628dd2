/*
 * Adapts a linked list of ranking entries to ListView rows and reuses recycled row views through a
 * ViewHolder kept in the view tag. Each row shows the entry's avatar, position, star count and
 * nickname, and the position number picks the badge background.
 */
package it.peldatra.deagostini.fragment;

import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.peldatra.deagostini.R;
import it.peldatra.deagostini.oggetti.ItemClassifica;
import it.peldatra.deagostini.tools.Controllore;

import java.util.LinkedList;

public class ClassificaListaAdapter extends BaseAdapter {
	
	/**
	 * Backing list; its size and order decide the rows.
	 */
	private LinkedList<ItemClassifica> classifica;
	private FragmentActivity activity;
	
	public ClassificaListaAdapter(FragmentActivity activity, LinkedList<ItemClassifica> classifica) {
		super();
		this.activity = activity;
		this.classifica = classifica;
	}

	@Override
	public int getCount() {
		return classifica.size();
	}

	@Override
	public Object getItem(int position) {
		return classifica.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift if the list is reordered.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Child views are looked up only for newly inflated rows; recycled rows take the holder
		// from their tag.
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflating without a parent means the layout_* params on the row XML's root are not
			// applied.
			convertView = this.activity.getLayoutInflater().inflate(R.layout.elemento_classifica, null);

			holder.nome = (TextView) convertView.findViewById(R.id.nome_utente);
			holder.punteggio = (TextView) convertView.findViewById(R.id.punteggio);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.posizione = (TextView) convertView.findViewById(R.id.posizione);
			holder.contenitorePosizione = (RelativeLayout) convertView.findViewById(R.id.contenitore_posizione);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		try {
			// Image errors are caught and printed, so one bad avatar does not stop the rest of the
			// row from binding.
			ImageLoader.getInstance().displayImage(classifica.get(position).get("avatar"), holder.avatar, Controllore.options);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// "posizione" must parse as an integer, or getView throws NumberFormatException. Positions
		// 3 or lower get chart_min_cinque, so "3" gets it and "4" gets chart_circle.
		if(Integer.parseInt(classifica.get(position).get("posizione")) <= 3){
			holder.contenitorePosizione.setBackgroundResource(R.drawable.chart_min_cinque);
		}else{
			holder.contenitorePosizione.setBackgroundResource(R.drawable.chart_circle);
		}
		
		// Values pass through Html.fromHtml, so markup or entities in the data render as styled
		// text.
		holder.posizione.setText(Html.fromHtml(classifica.get(position).get("posizione")));
		holder.punteggio.setText(Html.fromHtml(classifica.get(position).get("stelline")));
		holder.nome.setText(Html.fromHtml(classifica.get(position).get("nickname")));
	
		return convertView;
	}

	/**
	 * Caches the row's child views so findViewById runs once per inflated row.
	 */
	class ViewHolder {
		TextView nome;
		TextView punteggio;
		ImageView avatar;
		TextView posizione;
		RelativeLayout contenitorePosizione;
	}
}
