/*
 * Exposes whether deleting issues is allowed, plus an Observable for that flag.
 */
package it.quariza.treenewsstand;

import java.util.Observable;

public interface TreeIssuesState {

	boolean isDeleteAllowed();

	Observable getDeleteAllowedObservable();
	
}
