/*
 * Adapts a list of notifications to list rows. Each row shows an image, a time, a title and, where
 * flagged, a section header naming the notification kind. getView reuses recycled rows through a
 * ViewHolder kept in the view's tag, then fills every field from the notification's string values.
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
import it.peldatra.deagostini.oggetti.NotificaCompleta;
import it.peldatra.deagostini.oggetti.NotificaGenerale;
import it.peldatra.deagostini.oggetti.NotificaSingola;
import it.peldatra.deagostini.tools.Controllore;

import java.util.LinkedList;

public class ListaNotificheAdapter extends BaseAdapter {

	private FragmentActivity activity = null;
	/**
	 * Kept by reference, not copied, and read live by getCount and getView. The caller must call
	 * notifyDataSetChanged after changing the list.
	 */
	private LinkedList<NotificaGenerale> listaNotifiche = null;

	public ListaNotificheAdapter(FragmentActivity ctx,LinkedList<NotificaGenerale> lista) {
		this.activity = ctx;
		this.listaNotifiche = lista;
	}

	public int getCount() {
		return listaNotifiche.size();
	}

	public Object getItem(int position) {
		return listaNotifiche.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when items are inserted or removed.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		// Only new rows are inflated and have their views looked up; a recycled row gets its views
		// from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			vi = activity.getLayoutInflater().inflate(R.layout.elemento_notifica, null);
			holder.nome = (TextView) vi.findViewById(R.id.nome_epg);
			holder.orario = (TextView) vi.findViewById(R.id.orario_epg);
			holder.immagine = (ImageView) vi.findViewById(R.id.immagine_epg);
			holder.header = (TextView) vi.findViewById(R.id.header);
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();

		}
		// A failure while starting the image load is logged, and the text fields are still set.
		try {
			ImageLoader.getInstance().displayImage(
					listaNotifiche.get(position).get("immagine"),
					holder.immagine, Controllore.options);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// parseBoolean is true only for the text true, in any case; a missing value gives false
		// and hides the header. Visibility is set both ways because a recycled row may carry the
		// previous row's state.
		if(Boolean.parseBoolean(listaNotifiche.get(position).get("MOSTRA_HEADER"))){
			holder.header.setVisibility(View.VISIBLE);
			if(listaNotifiche.get(position) instanceof NotificaSingola){
				holder.header.setText("Singoli Eventi");
			} else if(listaNotifiche.get(position) instanceof NotificaCompleta){
				holder.header.setText("Serie Intere");
			}
		} else {
			holder.header.setVisibility(View.GONE);
		}

		// The time and title may contain HTML markup, which is rendered as styled text.
		holder.orario.setText(Html.fromHtml(listaNotifiche.get(position).get("ora")));
		holder.nome.setText(Html.fromHtml(listaNotifiche.get(position).get("titolo")));
		return vi;
	}

	/**
	 * Holds one row's views; created once for each inflated row.
	 */
	class ViewHolder {
		TextView nome;
		TextView orario;
		ImageView immagine;
		TextView header;

	}
}
