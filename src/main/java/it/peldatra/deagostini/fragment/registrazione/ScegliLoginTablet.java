/*
 * Runs the first registration step on tablets, where the user picks a nickname and browses an
 * avatar list. onCreateView binds the views, attaches the listeners and POSTs to the URL stored
 * under "avatars" in Controllore's config; a successful reply is parsed by Parser and the image at
 * pos is shown. The field pos is shared by the arrow handlers and the confirm button. Confirming
 * writes the nickname and the avatar id into the shared registration object in Controllore, then
 * swaps the main pane to the next step.
 */
package it.peldatra.deagostini.fragment.registrazione;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.peldatra.deagostini.R;
import it.peldatra.deagostini.oggetti.OggettoRegistrazione;
import it.peldatra.deagostini.tools.AnyEditTextView;
import it.peldatra.deagostini.tools.Chiamate;
import it.peldatra.deagostini.tools.Controllore;
import it.peldatra.deagostini.tools.Parser;

public class ScegliLoginTablet extends Fragment {
	private View mainView = null;
	private AnyEditTextView nickname = null;
	private ImageView entra = null, destra = null, sinistra = null;
	private ImageView avatar = null;
	private boolean registrazioneInApp = false;

	int pos = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.scegli_login_tablet, container,
				false);
		init();
		initListener();
		chiamataAvatar();
		EasyTracker.getInstance(getActivity()).send(
				MapBuilder.createEvent("ACCESSO AREA", "REGISTRAZIONE STEP 0",
						null, null).build());
		return mainView;
	}

	private void chiamataAvatar() {
		Chiamate.post(
				Controllore.getInstance().getConfig().get("avatars"),
				new RequestParams(),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String risposta) {
						try {
							// Parsing and display share one try, so an exception from either one
							// leads to the same network-error dialog.
							Parser.getInstance().parsaAvatar(risposta);
							aggiornaAvatar(pos);
						} catch (Exception e) {
							e.printStackTrace();
							// The reply can arrive after the fragment has been detached, and the
							// dialog needs a live Activity as its context.
							if (getActivity() != null) {
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setMessage("Si sono verificati degli errori di rete!");
								builder.setPositiveButton("Riprova", null);
								builder.create().show();
							}
						}
					}
				});
	}

	private void init() {
		nickname = (AnyEditTextView) mainView.findViewById(R.id.nickname);
		entra = (ImageView) mainView.findViewById(R.id.avanti);
		destra = (ImageView) mainView.findViewById(R.id.destra);
		sinistra = (ImageView) mainView.findViewById(R.id.sinistra);
		avatar = (ImageView) mainView.findViewById(R.id.avatar);
	}

	private void initListener() {
		entra.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check counts characters: "mario" (5) shows the error on the field, while
				// "mario1" (6) goes ahead.
				if (nickname.getText().toString().length() >= 6) {
					// The registration object is created only when none exists, so values from
					// earlier steps are kept and only "nickname" and "avatar" are overwritten.
					if (Controllore.getInstance().getRegistrazione() == null)
						Controllore.getInstance().setRegistrazione(
								new OggettoRegistrazione());
					Controllore
							.getInstance()
							.getRegistrazione()
							.put("nickname",
									nickname.getText().toString());
					// Until the avatar list has loaded (or when its request failed) the avatar is
					// left as it was.
					if (Controllore.getInstance().avatarCaricati())
						Controllore
							.getInstance()
							.getRegistrazione()
							.put("avatar",
									Controllore.getInstance().getListaAvatar()
											.get(pos).get("id"));
					// The flag is read at click time and picks the next step. Both branches add to
					// the back stack, so Back returns to this screen.
					if (registrazioneInApp) {
						getActivity()
								.getSupportFragmentManager()
								.beginTransaction()
								.addToBackStack(null)
								.replace(
										R.id.contenitore_fragment_principale,
										new RegistrazioneTabletDue(), "")
								.commit();
					} else {
						getActivity()
								.getSupportFragmentManager()
								.beginTransaction()
								.addToBackStack(null)
								.replace(
										R.id.contenitore_fragment_principale,
										new EntraRegistratiFragementTablet(),
										"").commit();
					}
				} else
					nickname.setError("Il nome deve essere lungo almeno 6 caratteri");
			}
		});
		sinistra.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Until avatarCaricati reports the list as loaded the arrows do nothing, so pos
				// never moves over a list that is not there.
				if (!Controllore.getInstance().avatarCaricati())
					return;
				// Steps back and clamps at the first index: from pos 0 it stays at 0 and the same
				// image is reloaded.
				pos--;
				if (pos < 0) {
					pos = 0;
				}
				aggiornaAvatar(pos);
			}
		});
		destra.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Controllore.getInstance().avatarCaricati())
					return;
				pos++;
				// Clamps at the last index.
				if (pos == Controllore.getInstance().getListaAvatar().size()) {
					// With 4 avatars and pos 3, the increment gives 4, which equals the size, so
					// pos goes back to 3.
					pos = Controllore.getInstance().getListaAvatar().size() - 1;
				}
				aggiornaAvatar(pos);
			}
		});
	}

	/**
	 * The parameter shadows the field; callers pass the field. The "immagine_grande" URL of that
	 * entry is loaded into the avatar view with the shared Controllore.options.
	 */
	private void aggiornaAvatar(int pos) {
		ImageLoader.getInstance().displayImage(
				Controllore.getInstance().getListaAvatar().get(pos)
						.get("immagine_grande"), avatar, Controllore.options);
	}

	/**
	 * Only the confirm handler reads this flag, so it only has to be set before the user confirms.
	 */
	public void setRegistrazioneInApp(boolean registrazioneInApp) {
		this.registrazioneInApp = registrazioneInApp;
	}
}
