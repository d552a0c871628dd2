/*
 * The server stand-in's documents that the registration asks the user to read: conditions of
 * use (CONDIZIONI), double approval (DOPPIO) and personal-data protection (TUTELA).
 */
package superserver;

class Documenti {

	static void registra(SuperServer s) {
		s.percorso("CONDIZIONI", r -> SuperServer.Risposta.html("Condizioni d'uso",
				"<p>Super! e' un servizio gratuito per ragazzi. Per usarlo serve un nickname; con la registrazione"
						+ " si conservano stelline e promemoria.</p><p>Non scrivere nel nickname il tuo nome e cognome,"
						+ " il tuo indirizzo o il tuo numero di telefono.</p>"));
		s.percorso("DOPPIO", r -> SuperServer.Risposta.html("Doppia approvazione",
				"<p>La registrazione di un minore vale solo dopo l'approvazione della redazione e quella del genitore,"
						+ " che riceve una mail all'indirizzo indicato e conferma i dati.</p>"));
		s.percorso("TUTELA", r -> SuperServer.Risposta.html("Tutela dei dati personali",
				"<p>I dati del ragazzo e del genitore servono solo alla gestione dell'account. Il consenso al loro uso"
						+ " per comunicazioni e iniziative si puo' negare senza perdere la registrazione.</p>"));
	}
}
