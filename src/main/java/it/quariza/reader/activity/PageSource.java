package it.quariza.reader.activity;

import android.view.MotionEvent;

import it.quariza.pages.PageManager;
import it.quariza.reader.Paginator;

/**
 * Every method here is abstract, so implementers must provide all five, not only the two listed as
 * mandatory.
 */
public interface PageSource {
	
	/*
	 * METODI OBBLIGATORI
	 * getPageManager
	 * getPaginator
	 */
	
	public PageManager getPageManager();
	public Paginator getPaginator();
	public int getGroupPageNumberFromPreference();
	
	/**
	 * Questo e' il metodo che definisce COSA SUCCEDE QUANDO UTENTE MANDA IN RESUME LA PAGINA
	 * @param page
	 */
	public void sendAnalytics(int page);
	public boolean singleTapAction(MotionEvent event);

	
}
