/*
 * Holds a plist dict in a TreeMap, so getConfigMap iterates keys in string order rather than
 * document order. putConfig replaces the value of an existing key, so a repeated key keeps its
 * last value.
 */
package it.quariza.preferences.plistparser.domain;

import java.util.Map;
import java.util.TreeMap;

/**
 * Object wrapping a key-value dictionary, with keys in sorted order.
 */
public class Dict extends PListObject {

	private static final long serialVersionUID = 2183227383213384371L;

	protected Map<java.lang.String, PListObject> configMap;

	public Dict() {
		super();

		setType(PListObjectType.DICT);
		// With natural ordering, a TreeMap throws on a null key.
		this.configMap = new TreeMap<java.lang.String, PListObject>();
	}

	public Map<java.lang.String, PListObject> getConfigMap() {
		return this.configMap;
	}

	public void putConfig(java.lang.String key, PListObject value) {
		this.configMap.put(key, value);
	}
}
