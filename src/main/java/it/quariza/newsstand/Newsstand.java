package it.quariza.newsstand;

import it.quariza.entities.Magazine;
import it.quariza.market.Store;

import java.util.List;

// interfaccia che definisce un'oggetto in grado di recuperare l'elenco totale di riviste
// di rendere lo store di piattaforma e di implementare tutte le azioni relative allo stesso
public interface Newsstand {

	List<Magazine> getOnlineMagazines();
	void checkOnlineMagazines();

	Magazine magazineWithIssueID(String issueID);
	Magazine magazineAtIndex(int index);

	Store getStore();

	void requestIssuePurchase(Magazine mag);
	void restorePurchases();

	BillingSupport billingSupport();
	SubscriptionsSupport subscriptionsSupport();
	
	String getTextForFreeMagazine();			

	Newsstand addObserver(NewsstandCallback observer);
	Newsstand removeObserver(NewsstandCallback observer);


	/**
	 * UNDEFINED until the store has reported whether billing is supported. Subscriptions follow
	 * the same pattern.
	 */
	enum BillingSupport {
		UNDEFINED, SUPPORTED, UNSUPPORTED,
	}

	enum SubscriptionsSupport {
		UNDEFINED, SUPPORTED, UNSUPPORTED,
	}

	/**
	 * Keys in the default SharedPreferences. NewsstandFragment resets the valid-promocode keys
	 * before every new request.
	 */
	static final String KEY_PREFERENCES_PROMOCODE_MAGAZINES = "pxb_last_valid_promocode_magazines";
	static final String KEY_PREFERENCES_PROMOCODE_FOR_ALL_MAGAZINES = "pxb_last_valid_promocode_unlock_all_magazines";
	static final String KEY_PREFERENCES_LAST_PROMOCODE = "pxb_last_promocode";
	static final String KEY_PREFERENCES_LAST_VALID_PROMOCODE = "pxb_last_valid_promocode";

	/**
	 * The result arrives through the callback. NewsstandFragment treats error true as a failed
	 * request, and a null or empty list without error as a code that unlocks nothing.
	 */
	void getMagazinesForPromoCode(String promocode, PromocodeCallback callback);

	// utilizzabile dai controller per vedere lo stato di aggiornamento
	// dei dati della classe Newsstand
	public interface NewsstandCallback {
		public void newsstandUpdated(Newsstand newsstand, List<Magazine> magazines, boolean isOldStates);
		public void issuePurchased(Newsstand newsstand, Magazine magazine);		
	}

	public interface PromocodeCallback {
		public void promoCodeGotResponse(Newsstand newsstand, List<Magazine> magazines, boolean error);		
	}
}
