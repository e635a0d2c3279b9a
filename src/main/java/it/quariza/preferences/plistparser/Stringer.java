package it.quariza.preferences.plistparser;

/**
 * Holder of the builder a plist string value is collected in.
 */
public class Stringer {

	private StringBuilder builder;

	public Stringer() {
		this.builder = new StringBuilder();
	}

	/**
	 * Returns the builder currently kept.
	 */
	public StringBuilder getBuilder() {
		return this.builder;
	}

	/**
	 * Replaces the kept builder with an empty one and returns it.
	 */
	public StringBuilder newBuilder() {
		this.builder = new StringBuilder();
		return this.builder;
	}
}
