package it.quariza.preferences.plistparser.domain;

/**
 * Object wrapping an {@link java.lang.Integer} value.
 * 
 */
public class Integer extends PListObject implements IPListSimpleObject<java.lang.Integer> {

	private static final long serialVersionUID = -5952071046933925529L;

	/** Wrapped value. */
	protected java.lang.Integer intgr;

	public Integer() {
		super();
		
		setType(PListObjectType.INTEGER);
	}
	
	@Override
	public java.lang.Integer getValue() {
		return this.intgr;
	}
	
	@Override
	public void setValue(java.lang.Integer val) {
		this.intgr = val;
	}

	/**
	 * Parses an {@link java.lang.Integer} from a string and stores it as the
	 * wrapped value.
	 * 
	 * @param val Value to be parsed.
	 */
	@Override
	public void setValue(java.lang.String val) {
		// Surrounding whitespace is allowed. Null throws NullPointerException, and empty,
		// non-numeric or out-of-int-range text throws NumberFormatException; unlike Date, empty
		// text is not treated as null.
		this.intgr = java.lang.Integer.parseInt(val.trim());
	}
}
