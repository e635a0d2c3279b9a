/*
 * Holds one object placed on a page: its id, a main flag, a list of action maps, a free-form
 * property map, two horizontal translation offsets and a page index. The typed readers look up a
 * key in the property map and return null when the map, the key or a value of the expected type is
 * absent.
 */
package it.quariza.pages;

import it.quariza.utils.PixelRect;

import java.util.List;
import java.util.Map;

public class ObjectElement {
	
	private String objectId;
	private boolean main;
	private List<Map<String, Object>> actions;
	private Map<String, Object> properties;
	private int traslX = 0;

	private int traslLandX = 0;
	
	/**
	 * Stays -1 until setPage assigns a page.
	 */
	private int page =-1;


	public int getTraslLandX() {
		return traslLandX;
	}

	public void setTraslLandX(int traslLandX) {
		this.traslLandX = traslLandX;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public boolean isMain() {
		return main;
	}

	public void setMain(boolean main) {
		this.main = main;
	}

	public List<Map<String, Object>> getActions() {
		return actions;
	}

	public void setActions(List<Map<String, Object>> actions) {
		this.actions = actions;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	public String getPropNamed(final String name) {
		if(this.properties!= null && this.properties.containsKey(name)) {
			final Object prop = this.properties.get(name);
			// Only an actual String is returned; a number or other value under the name yields
			// null.
			if(prop != null && prop.getClass() == String.class) return (String)prop;
		}
		return null;
	}
	
	public List<?> getListNamed(final String name) {
		if(this.properties!= null && this.properties.containsKey(name)) {
			final Object prop = this.properties.get(name);
			if(prop instanceof List) return (List<?>)prop;
		}
		return null;
	}
	
	public PixelRect getArea() {
		if(this.properties!= null && this.properties.containsKey("area")) {
			final Object area = this.properties.get("area");
			// Returns the area only if the map already holds a PixelRect object; any other stored
			// form yields null.
			if(area instanceof PixelRect) return (PixelRect)area;
		}
		return null;
	}

	public int getTraslX() {
		return traslX;
	}

	public void setTraslX(int t) {
		traslX = t;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPage() {
		return page;
	}
	
	
	

}
