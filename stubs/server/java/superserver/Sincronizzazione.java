/*
 * The server stand-in's TV sync endpoints.
 */
package superserver;

class Sincronizzazione {

	static void registra(SuperServer s) {
	}
}
