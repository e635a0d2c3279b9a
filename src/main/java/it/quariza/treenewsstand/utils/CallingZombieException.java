package it.quariza.treenewsstand.utils;

/**
 * If a Zombie fetches something or does something calling other funcitonality, then
 * it will inadvertedly also do that for the Activity still alive, which would
 * block the execution of the main UI thread.
 * 
 * This Exception can be thrown in that case to prevent that.
 *
 */
public class CallingZombieException extends Exception {

	/**
	 * A fixed serial version keeps the serialized form compatible when the class changes.
	 */
	private static final long serialVersionUID = -4744653002849394315L;

	public CallingZombieException(String string) {
		super(string);
	}

}
