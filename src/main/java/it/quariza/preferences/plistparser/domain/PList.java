package it.quariza.preferences.plistparser.domain;

/**
 * A parsed plist document: the single element inside &lt;plist&gt;.
 */
public class PList {

	private PListObject root;

	public PListObject getRootElement() {
		return this.root;
	}

	public void setRootElement(PListObject root) {
		this.root = root;
	}
}
