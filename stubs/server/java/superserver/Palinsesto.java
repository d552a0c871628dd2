/*
 * The server stand-in's TV schedule endpoints.
 */
package superserver;

class Palinsesto {

	static void registra(SuperServer s) {
	}
}
