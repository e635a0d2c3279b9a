package it.quariza.preferences.plistparser.domain;

import java.io.Serializable;

/**
 * Base class for all PList objects.
 * 
 */
public class PListObject implements Cloneable, Serializable {
	
	private static final long serialVersionUID = -5258056855425643835L;

	/** Type of PList object. */
	private PListObjectType type;

	/**
	 * Returns the object type.
	 * 
	 * @return The object type.
	 */
	public PListObjectType getType() {
		// Null for a bare PListObject until setType is called; each subclass here sets it in its
		// constructor.
		return this.type;
	}

	/**
	 * Sets the object type.
	 * 
	 * @param type New object type.
	 */
	public void setType(PListObjectType type) {
		this.type = type;
	}
	
	
}
