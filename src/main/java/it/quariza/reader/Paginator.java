/*
 * Groups the PageManager's ordered pages into display groups, such as two-page spreads, stored in
 * a SparseArray keyed by group index. The constructor reads the pages and builds the groups. It
 * uses one page per group when more main objects are landscape than portrait; otherwise it takes
 * the count from the PageSource preference. Later calls map between page numbers and group indices
 * and combine a group's page sizes. The pages-per-group count is a static field, so it is shared
 * by every Paginator and changed by any instance's changePagePerGroup.
 */
package it.quariza.reader;

import android.content.Context;
import android.graphics.PointF;
import android.util.SparseArray;

import it.quariza.pages.ObjectElement;
import it.quariza.pages.PageElement;
import it.quariza.pages.PageManager;
import it.quariza.reader.activity.PageSource;
import it.quariza.utils.DLog;
import it.quariza.utils.PixelRect;

import java.util.ArrayList;
import java.util.List;

public class Paginator {

    private static enum Aspects {
        LANDSCAPE, PORTRAIT, UNKNOWN
    }

    private static int PAGE_PER_GROUP = 2;

    /**
     * Maps group index to its pages in order. Keys run 0 to n-1 because groups are appended with
     * consecutive x.
     */
    private SparseArray<List<PageElement>> paginator;
    private List<PageElement> pages;
    private PageManager pageManager=null;


    public Paginator(Context c) {
        if (!(c instanceof PageSource)) {
            throw new IllegalStateException("contesto errato");
        }
        pageManager = ((PageSource) c).getPageManager();
        if(pageManager!=null){
            this.pages = pageManager.getPagesOrdered();
            if (mainAspect() == Aspects.LANDSCAPE) {
                changePagePerGroup(1);
            } else {
                changePagePerGroup(((PageSource)c).getGroupPageNumberFromPreference());
            }
        }
    }

    public int getPagePerGroup() {
    	return PAGE_PER_GROUP;
    }
    
    public int getRealPageNumber() {
        // Counts groups, not pages, and returns 0 before any composition.
        if(paginator==null) return 0;
        return paginator.size();
    }

    public synchronized void changePagePerGroup(int pagePerGroup) {
        PAGE_PER_GROUP = pagePerGroup;
        composePaginator(PAGE_PER_GROUP);
    }

    public int getGroupNumberFromPageNumber(int pageNumber) {
        // If no group contains the page, the page number itself is returned.
        int ris = pageNumber;
        for (int x = 0; x < paginator.size(); x++) {
            for (int y = 0; y < paginator.get(x).size(); y++) {
                if (paginator.get(x).get(y).getPage() == pageNumber) {
                    ris = x;
                    // Setting x to the size ends the outer loop as soon as the page is found.
                    x = paginator.size();
                    break;
                }
            }
        }
        return ris;
    }

    /**
     * Ritorna il primo numero di pagina di un gruppo
     *
     * @param indexNumber
     * @return
     */
    public int getFirstPageNumber(int indexNumber) {
        return getGroupPageOrdered(indexNumber).get(0).getPage();
    }

    private synchronized void composePaginator(int pagePerGroup) {
        if (paginator != null) {
            paginator.clear();
        } else {
            paginator = new SparseArray<List<PageElement>>();
        }
        List<PageElement> p;
        // x counts the groups created so far; indexPageInGroup counts the pages placed in the
        // current group.
        int x = 0;
        int indexPageInGroup = 0;
        if (pages != null) {
            for (PageElement singlePage : pages) {
                indexPageInGroup++;
                // Page 0 always forms a group of its own. Resetting the counter to 0 makes the
                // next page open a new group.
                if (isFirstPageSingle(singlePage)) {
                    p = null;
                    p = new ArrayList<PageElement>();
                    p.add(singlePage);
                    indexPageInGroup = 0;
                    paginator.append(x, p);
                    x++;
                    continue;
                } else {
                    // A page joins the previous group while that group holds fewer than
                    // pagePerGroup pages. With 2 per group, pages 0, 1, 2 and 3 give the groups
                    // {0}, {1,2} and {3}.
                    if (indexPageInGroup <= pagePerGroup && indexPageInGroup > 1) {
                        paginator.get(x - 1).add(singlePage);
                        continue;
                    } else {
                        p = null;
                        p = new ArrayList<PageElement>();
                        p.add(singlePage);
                        indexPageInGroup = 1;
                        paginator.append(x, p);
                        x++;
                        continue;
                    }
                }
            }
        }

    }

    private boolean isFirstPageSingle(PageElement p) {
        return p.getPage() == 0;
    }

    public List<PageElement> getGroupPageOrdered(int index) {
        if(paginator==null) return new ArrayList<PageElement>();
        // valueAt takes a position in the array, which matches the group index because keys run 0
        // to n-1.
        return paginator.valueAt(index);
    }
    
    /**
     * The pages in a group sit side by side: widths are added and the height is the tallest one.
     * For example, 600x800 and 600x900 give 1200x900. Without a PageManager the result stays
     * (0,0), and exceptions are logged, leaving the partial sum.
     */
    public PointF getPageSize(int index) {
    	PointF result = new PointF();
    	if(pageManager!=null){
    		result.x = 0;
        	result.y = 0;
        	
        	List<PageElement> pages = getGroupPageOrdered(index);
        	try{
        	float height = 0;
            for (PageElement page : pages) {
            	PointF size = pageManager.getPageSize(page.getPage());
            	if(size != null) {
            		result.x += size.x;
                	result.y = (size.y > height ? size.y : height);
                	height = result.y;
            	}
            }
        	} catch (Exception e){
        		DLog.e("ERRORE", " " + index);
        		DLog.e("ERRORE", e.getMessage());
        	}
    	}
    	
    	return result;
    }

    public int findPageNumberFromPage(PageElement page) {
    	int ris = 0;
    	// With one page per group, the page number is used directly as the index. Otherwise the
    	// groups are scanned, and 0 is returned when none contains the page.
    	if(PAGE_PER_GROUP != 1) {
    		for (int x = 0; x < paginator.size(); x++) {
                if (paginator.get(x).contains(page)) {
                    ris = x;
                    break;
                }
        	}
    	} else {
    		ris=page.getPage();
    	}
        return ris;
    }

    public void flush() {
        pages.clear();
        paginator.clear();
    }

    public Aspects mainAspect() {
        int land = 0, port = 0;
        if(pageManager!=null)
        if (pages != null) {
            for (PageElement page : pages){
                try {
                    // Pages whose main object or area can't be read are skipped and counted
                    // nowhere.
                    ObjectElement o = pageManager.getMainObjectForPage(page);
                    PixelRect p = o.getArea();
                    if (p.getWidth() > p.getHeight()) {
                    	land++;
                    } else {
                    	port++;
                    }
                } catch (Exception e) {

                }
            }
        }
        
        // A tie, including no readable pages at all, gives UNKNOWN, which the constructor treats
        // like PORTRAIT.
        return land > port ? Aspects.LANDSCAPE : port > land ? Aspects.PORTRAIT : Aspects.UNKNOWN;
    }
}
