/*
 * The server stand-in's web pages: the documents of the registration, credits, partecipa and
 * the games page.
 */
package superserver;

class Pagine {

	static void registra(SuperServer s) {
	}

	/** Whether the partecipa page is open, from the data file. */
	static boolean partecipaAttiva() {
		return false;
	}
}
