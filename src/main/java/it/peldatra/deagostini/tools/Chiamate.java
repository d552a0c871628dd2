package it.peldatra.deagostini.tools;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Esegue le chiamate al server con un unico client asincrono.
 * Il client tiene le risposte solo con riferimenti deboli: qui ogni handler resta
 * in vita finche' la sua risposta non e' stata consegnata sul thread principale.
 */
public class Chiamate {

	private static final Map<Runnable, AsyncHttpResponseHandler> inCorso = new ConcurrentHashMap<>();
	private static AsyncHttpResponseHandler daAssociare = null;
	private static AsyncHttpClient client = new AsyncHttpClient();

	static {
		client.setThreadPool(new ThreadPoolExecutor(10, 10, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()) {
			@Override
			protected <T> RunnableFuture<T> newTaskFor(Runnable richiesta, T valore) {
				RunnableFuture<T> compito = super.newTaskFor(richiesta, valore);
				inCorso.put(compito, daAssociare);
				return compito;
			}

			@Override
			protected void afterExecute(final Runnable compito, Throwable errore) {
				// the reply's messages are already queued: release the handler after them
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						inCorso.remove(compito);
					}
				});
			}
		});
	}

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		daAssociare = responseHandler;
		client.get(url, params, responseHandler);
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		daAssociare = responseHandler;
		client.post(url, params, responseHandler);
	}
}
