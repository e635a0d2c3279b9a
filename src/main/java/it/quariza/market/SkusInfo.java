package it.quariza.market;

import android.app.Activity;
import android.content.Context;

import it.quariza.utils.DLog;
import it.quariza.utils.Utils;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

// classe astratta che implementa un'oggetto developer-specific
// per il recupero dalle piattaforme di store il prezzo delle 
// riviste in locale: va implementato un metodo che dato un elenco
// di sku ritorni in formato Key (sku), Value (prezzo localizzato)
public abstract class SkusInfo {

	/**
	 * Implementations answer through the delegate with a map keyed by sku, holding the localized
	 * price as value.
	 */
	public abstract void getSkusInfo(Context ctx, List<String> skus, SkusInfoDelegate delegate);

	public interface SkusInfoDelegate {
		void skusDetailsResponse(Map<String, String> skusDetails);
	}

	// funzione che ritorna un'oggetto SkusInfo
	public static SkusInfo skusInfoFactory(Activity act) {
		Integer skusInfoClassID = Utils.Reflection.getResource(act, "skusinfo_class", Utils.Reflection.ReflectionResourceType.STRING);
		if (skusInfoClassID != null) {
			String skusInfoClass = act.getString(skusInfoClassID);
			if (skusInfoClass != null) {
				try {
					Class<?> clazz = Class.forName(skusInfoClass);
					if (clazz != null) {
						Constructor<?> classCons = clazz.getConstructor();
						if (classCons != null) {
							return (SkusInfo) classCons.newInstance();
						}
					}
				} catch (Exception e) {
					DLog.d("SKUSINFO", "store initialization");
				}
			}
		}
		return null;
	}
}
