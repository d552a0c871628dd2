package it.peldatra.deagostini.oggetti;

import java.util.HashMap;

public class Program extends HashMap<String, String> {

	/**
	 * Rappresenta il singolo programma.
	 * Contiene al suo interno un programma associato
	 * (AssociatedProgram).
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Package-private and null by default: a program may have no associated program.
	 */
	AssociatedProgram  programmaAssociato = null;

	public AssociatedProgram getProgrammaAssociato() {
		return programmaAssociato;
	}

	public void setProgrammaAssociato(AssociatedProgram programmaAssociato) {
		this.programmaAssociato = programmaAssociato;
	}

}
