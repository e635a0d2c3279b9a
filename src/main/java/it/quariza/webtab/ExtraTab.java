package it.quariza.webtab;

/**
 * One extra newsstand tab read from assets/extratabs.json: its title, the page it shows, the name
 * of its icon drawable and its text size in sp.
 */
public class ExtraTab {

	private String title;
	private String url;
	private String icon;
	private String size;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}
}
