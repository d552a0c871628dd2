/*
 * The server stand-in's documents that the registration asks the user to read: conditions of
 * use (CONDIZIONI), double approval (DOPPIO) and personal-data protection (TUTELA).
 */
package superserver;

class Documenti {

	static void registra(SuperServer s) {
	}
}
