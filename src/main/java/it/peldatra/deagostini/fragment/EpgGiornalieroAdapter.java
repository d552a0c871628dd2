/*
 * Binds one day's programs to ListView rows that show time, name and a thumbnail, and reuses
 * recycled rows through a ViewHolder kept in the view tag. The thumbnail comes from the program's
 * associated record, and the bundled placeholder is used when that record's image value is empty.
 */
package it.peldatra.deagostini.fragment;

import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.peldatra.deagostini.R;
import it.peldatra.deagostini.oggetti.Program;
import it.peldatra.deagostini.tools.Controllore;

import java.util.LinkedList;

public class EpgGiornalieroAdapter extends BaseAdapter {
	
	private LinkedList<Program> listaProgrammi;
	private FragmentActivity activity;
	
	public EpgGiornalieroAdapter(FragmentActivity activity, LinkedList<Program> programmi) {
		super();
		this.activity = activity;
		this.listaProgrammi = programmi;
	}

	@Override
	public int getCount() {
		return listaProgrammi.size();
	}

	@Override
	public Object getItem(int position) {
		return listaProgrammi.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated only for new rows; recycled rows skip the findViewById lookups.
			convertView = this.activity.getLayoutInflater().inflate(R.layout.elemento_epg, null);
			holder.nome = (TextView) convertView.findViewById(R.id.nome_epg);
			holder.orario = (TextView) convertView.findViewById(R.id.orario_epg);
			holder.immagine = (ImageView) convertView.findViewById(R.id.immagine_epg);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		try {
			// An empty "immaginePiccola" sets no_thumb explicitly, so a recycled row does not keep
			// the previous program's picture.
			if(!listaProgrammi.get(position).getProgrammaAssociato().get("immaginePiccola").equalsIgnoreCase("")){
				ImageLoader.getInstance().displayImage(listaProgrammi.get(position).getProgrammaAssociato().get("immaginePiccola"), holder.immagine, Controllore.options);
			}else{
				holder.immagine.setImageResource(R.drawable.no_thumb);
			}

		} catch (Exception e) {
			// Any exception while choosing the image is printed, and the row keeps whatever image
			// it already had.
			e.printStackTrace();
		}
		
		// Time and name pass through Html.fromHtml, so entities and markup in the guide data are
		// rendered.
		holder.orario.setText(Html.fromHtml(listaProgrammi.get(position).get("hour")));
		holder.nome.setText(Html.fromHtml(listaProgrammi.get(position).get("name")));
		
		return convertView;
	}

	class ViewHolder {
		TextView nome;
		TextView orario;
		ImageView immagine;
	}
}
