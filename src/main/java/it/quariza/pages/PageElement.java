package it.quariza.pages;

import java.util.List;
import java.util.Map;

/**
 * A page of the .pxb book: its id, the ids of the pages around it, its properties, links and
 * objects, and its index in the ordered book (-1 until PageManager orders the pages).
 */
public class PageElement {

	private String id;
	private String prev;
	private String next;
	private boolean root;
	private Map<String, Object> props;
	private List<Map<String, Object>> links;
	private List<ObjectElement> objects;
	private int page = -1;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPrev() {
		return prev;
	}

	public void setPrev(String prev) {
		this.prev = prev;
	}

	public String getNext() {
		return next;
	}

	public void setNext(String next) {
		this.next = next;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}

	public Map<String, Object> getProps() {
		return props;
	}

	public void setProps(Map<String, Object> props) {
		this.props = props;
	}

	public List<Map<String, Object>> getLinks() {
		return links;
	}

	public void setLinks(List<Map<String, Object>> links) {
		this.links = links;
	}

	public List<ObjectElement> getObjects() {
		return objects;
	}

	public void setObjects(List<ObjectElement> objects) {
		this.objects = objects;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	/**
	 * A page without props has no property at all, so every name gives null.
	 */
	public Object getPropNamed(String name) {
		return props != null ? props.get(name) : null;
	}

	/**
	 * The page title is its "name" prop; null when the page has none.
	 */
	public String getTitle() {
		Object name = getPropNamed("name");
		return name instanceof String ? (String) name : null;
	}
}
