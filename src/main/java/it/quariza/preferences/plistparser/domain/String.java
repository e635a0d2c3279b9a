/*
 * Plist string node tagged STRING: setValue writes text into the builder that the Stringer's
 * newBuilder returns, and getValue reads back the builder from its getBuilder.
 */
package it.quariza.preferences.plistparser.domain;

import it.quariza.preferences.plistparser.Stringer;

/**
 * Object wrapping a string value.
 * 
 */
public class String extends PListObject implements IPListSimpleObject<java.lang.String> {

	private static final long serialVersionUID = -8134261357175236382L;

	protected Stringer str;

	public String() {
		super();
		
		setType(PListObjectType.STRING);
		// Created here so getValue and setValue have a holder from construction onward.
		this.str = new Stringer();
	}

	@Override
	public java.lang.String getValue() {
		return this.str.getBuilder().toString();
	}

	@Override
	public void setValue(java.lang.String val) {
		this.str.newBuilder().append(val);
	}
}
