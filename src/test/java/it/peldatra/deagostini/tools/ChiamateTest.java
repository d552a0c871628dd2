package it.peldatra.deagostini.tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.loopj.android.http.AsyncHttpResponseHandler;

import it.peldatra.deagostini.Ambiente;

@RunWith(RobolectricTestRunner.class)
public class ChiamateTest {

	/** The client keeps the reply's handler only weakly: Chiamate keeps it until the reply is delivered. */
	@Test
	public void laRispostaArrivaAncheSeNelFrattempoLaMemoriaVieneRaccolta() throws Exception {
		Ambiente ambiente = new Ambiente();
		final boolean[] arrivata = new boolean[1];
		Chiamate.get(ambiente.server.base() + "/reload", null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String risposta) {
				arrivata[0] = true;
			}
		});
		Thread.sleep(1500);
		System.gc();
		Ambiente.aspetta(() -> arrivata[0]);
		ambiente.chiudi();
	}
}
