package it.quariza.reader.activity;

import it.quariza.objects.ActionableObject;

public interface ActionSource {
	/**
	 * emette un evento relativo ad un oggetto, il valore contiene l'identificativo dell'oggetto a cui si riferisce il significato dell'oggetto viene trovato grazie alle categorie
	 * @param value identificativo dell'oggetto
	 * @param cat
	 */
	public void didFireEvent(String value, String cat);
	/**
	 * Overload for events identified by an ActionCategory instead of an object identifier string.
	 */
	public void didFireEvent(ActionableObject.ActionCategory value, String cat);
}
