/*
 * A single word found on a page, with its bounding box and the frame of its page; as a search hit
 * its highlight is just that one box.
 */
package it.quariza.searcher;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class PageWord implements TextStore.TextResult {
	private String word;
	private RectF box;
	private RectF pageFrame = new RectF (0.f, 0.f, 0.f, 0.f);
	
	
	
	public PageWord (String word, float left, float top, float right, float bottom) {
		this.word = word;
		this.box = new RectF (left, top, right, bottom);
	}
	
	public PageWord (String word, RectF box) {
		this.word = word;
		this.box = box;
	}
	
	@Override
	public RectF getPageFrame() {
		return pageFrame;
	}
	
	@Override
	public void setPageFrame(RectF pageFrame ) {
		this.pageFrame = pageFrame;
	}    
	
	public String getWord() {
		return word;
	}
	
	public RectF getBox() {
		return box;
	}
	
	@Override
	public String toString() {
		// Prints the box as top, left, bottom, right, which differs from the constructor's left,
		// top, right, bottom order.
		return String.format("[%s]( %f,%f,%f,%f)", word, box.top, box.left, box.bottom, box.right);
	}
	@Override
	public List<RectF> getHighlightResult() {
		List <RectF> hl = new ArrayList <RectF>();
		hl.add(getBox());
		return hl;
	}
}
