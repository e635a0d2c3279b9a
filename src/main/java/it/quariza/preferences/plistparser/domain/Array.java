package it.quariza.preferences.plistparser.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * Object wrapping an ordered list of PList objects.
 */
public class Array extends PListObject {

	private static final long serialVersionUID = -3446412327652471946L;

	protected List<PListObject> items;

	public Array() {
		super();

		setType(PListObjectType.ARRAY);
		this.items = new ArrayList<PListObject>();
	}

	public void add(PListObject item) {
		this.items.add(item);
	}

	/**
	 * Returns the elements, in document order.
	 */
	public Object[] toArray() {
		return this.items.toArray();
	}
}
