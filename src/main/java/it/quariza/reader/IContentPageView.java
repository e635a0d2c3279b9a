/*
 * Exposes zoom limits, current scale and whether parents may intercept touches at edges.
 */
package it.quariza.reader;

public interface IContentPageView {
	float getMaxScale();
	
	void setMaxScale(float maxScale);
	
	float getMinScale();
	
	float getScale();
	
	boolean canZoom();

	void setAllowParentInterceptOnEdge(boolean allow);
}
