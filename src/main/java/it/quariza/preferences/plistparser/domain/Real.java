/*
 * Holds a plist real as a Float. It is null until set; the string form is trimmed before parsing,
 * so " 1.5\n" gives 1.5f, and non-numeric text throws NumberFormatException.
 */
package it.quariza.preferences.plistparser.domain;

/**
 * Object wrapping a {@link java.lang.Float} value.
 */
public class Real extends PListObject implements IPListSimpleObject<Float> {

	private static final long serialVersionUID = 7205925286290404651L;

	protected Float real;

	public Real() {
		super();

		setType(PListObjectType.REAL);
	}

	@Override
	public Float getValue() {
		return this.real;
	}

	@Override
	public void setValue(Float val) {
		this.real = val;
	}

	@Override
	public void setValue(java.lang.String val) {
		this.real = Float.parseFloat(val.trim());
	}
}
