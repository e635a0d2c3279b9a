package it.quariza.preferences.plistparser.domain;

/**
 * The &lt;false/&gt; element: its value is always {@link Boolean#FALSE}.
 */
public class False extends PListObject implements IPListSimpleObject<Boolean> {

	private static final long serialVersionUID = -2738402930121645087L;

	public False() {
		super();

		setType(PListObjectType.FALSE);
	}

	@Override
	public Boolean getValue() {
		return Boolean.FALSE;
	}

	/** The element carries no value of its own, so nothing is stored. */
	@Override
	public void setValue(Boolean val) {
	}

	@Override
	public void setValue(java.lang.String val) {
	}
}
