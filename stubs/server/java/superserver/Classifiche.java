/*
 * The server stand-in's ranking endpoints.
 */
package superserver;

class Classifiche {

	static void registra(SuperServer s) {
	}
}
