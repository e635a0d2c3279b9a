package it.quariza.preferences.plistparser.domain;

/**
 * The &lt;true/&gt; element: its value is always {@link Boolean#TRUE}.
 */
public class True extends PListObject implements IPListSimpleObject<Boolean> {

	private static final long serialVersionUID = 4386545279011532712L;

	public True() {
		super();

		setType(PListObjectType.TRUE);
	}

	@Override
	public Boolean getValue() {
		return Boolean.TRUE;
	}

	/** The element carries no value of its own, so nothing is stored. */
	@Override
	public void setValue(Boolean val) {
	}

	@Override
	public void setValue(java.lang.String val) {
	}
}
