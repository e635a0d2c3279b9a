package it.quariza.preferences.plistparser.domain;

/**
 * <p>
 * Interface for PList objects which are simple values, such as strings or
 * dates.
 * </p>
 * 
 */
public interface IPListSimpleObject<E> {

	/**
	 * Returns the value.
	 * 
	 * @return The value.
	 */
	E getValue();

	/**
	 * Sets the value.
	 * 
	 * @param val New value.
	 */
	void setValue(E val);

	/**
	 * Sets the value from an string.
	 * 
	 * @param val New value.
	 */
	void setValue(java.lang.String val);

}
