/*
 * Each of its two test methods gets a fresh Ambiente, launches the splash and waits for it to open
 * the expected home class. It then lets late replies arrive for a short while before reporting to
 * standard output. The screenshot is the whole decor view drawn into an ARGB bitmap, and the
 * environment is closed afterwards. The native graphics mode is what makes that drawing produce
 * real pixels.
 */
package it.peldatra.deagostini;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The host's part for the README's start commands (not part of the test run): starts the server
 * stand-in and the launcher as a phone (telefono) or as a tablet (tablet); lets the replies
 * arrive; prints the fragments in the containers and the texts on screen; writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvvioApp {

	@Test
	public void telefono() throws Exception {
		avvia(false);
	}

	/**
	 * A 1280 by 800 dp landscape screen with smallest width 800dp; with it, the splash must open
	 * HomeTablet or Ambiente.avvia fails.
	 */
	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void tablet() throws Exception {
		avvia(true);
	}

	private void avvia(boolean tablet) throws Exception {
		Ambiente ambiente = new Ambiente();
		Class<? extends SuperActivity> classe = tablet ? HomeTablet.class : HomeSmartPhone.class;
		FragmentActivity home = Ambiente.avvia(classe);
		Ambiente.lascia();
		System.out.println("activity: " + home.getClass().getSimpleName());
		System.out.println("main container: " + nome(Ambiente.principale(home)));
		if (tablet)
			System.out.println("second container: " + nome(Ambiente.secondario(home)));
		View schermo = home.getWindow().getDecorView();
		stampaTesti(schermo);
		Bitmap immagine = Bitmap.createBitmap(schermo.getWidth(), schermo.getHeight(), Bitmap.Config.ARGB_8888);
		schermo.draw(new Canvas(immagine));
		String file = "target/avvio-" + (tablet ? "tablet" : "telefono") + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			immagine.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
		ambiente.chiudi();
	}

	private static String nome(Object fragment) {
		return fragment == null ? "(empty)" : fragment.getClass().getSimpleName();
	}

	private static void stampaTesti(View vista) {
		// A view that is not visible is skipped together with its whole subtree.
		if (vista.getVisibility() != View.VISIBLE)
			return;
		if (vista instanceof TextView) {
			TextView testo = (TextView) vista;
			// A TextView prints its text, or else its hint in brackets, so an empty field with the
			// hint Nickname prints [Nickname]; with neither, nothing is printed.
			String contenuto = testo.getText().length() > 0 ? testo.getText().toString() : testo.getHint() == null ? "" : "[" + testo.getHint() + "]";
			if (!contenuto.isEmpty())
				System.out.println("text: " + contenuto);
		}
		if (vista instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++)
				stampaTesti(((ViewGroup) vista).getChildAt(i));
	}
}
