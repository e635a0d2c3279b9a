/*
 * Supplies a ViewPager with magazine pages, building one RichContentPageView per position and
 * keeping its inner PageView in a SparseArray keyed by position. The wrapper itself is never
 * stored; getRichView reaches it as the stored view's parent, so every wrapper lookup goes through
 * that map. The page count comes from a weakly held PageSource context, while the current index is
 * tracked separately for the highlight and scale queries. The destroy, stop and refresh methods
 * walk the map to release focus and tear views down.
 */
package it.quariza.reader.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import it.quariza.reader.FocusManager;
import it.quariza.reader.activity.PageSource;
import it.quariza.reader.view.ContentPageView;
import it.quariza.reader.view.PageView;
import it.quariza.reader.view.ReaderViewPager;
import it.quariza.reader.view.RichContentPageView;
import it.quariza.utils.DLog;

import java.lang.ref.WeakReference;

public class ReaderPagerAdapter extends PagerAdapter {

    private final static String TAG = "ReaderPagerAdapeter";

    /**
     * Index of the displayed page; it only changes through setDisplayedIndex, which range-checks
     * it against getCount.
     */
    private int mCurrent = 0;

    /**
     * Weak, so the adapter does not keep the activity alive; once it is collected,
     * getPageSourceDelegate throws because null is not a PageSource.
     */
    private WeakReference<Context> context;
    private SparseArray<PageView> pages;

    public ReaderPagerAdapter(Context c) {
        context = new WeakReference<Context>(c);
        pages = new SparseArray<PageView>();
    }

    public RichContentPageView resizeSinglePage(int page) {
        // Any failure, such as no page stored at that key, makes the method return null instead of
        // throwing.
        try {
            PageView p = pages.get(page);
            p.resetSize();

            RichContentPageView richView = getRichView(p.getPage());
            richView.paramsFromMeasure();
            return richView;
        } catch(Exception e) {
            return null;
        }
    }

    public void refresh_page_size() {
        // Uses each stored key as the page key. Rich views are destroyed before
        // the map is emptied, so pages get rebuilt.
        for (int i=0; i<pages.size();i++) {
            RichContentPageView rcpv = resizeSinglePage(pages.keyAt(i));
            if(rcpv != null) {
                rcpv.destroy();
            }
        }

        pages.clear();
    }

    private PageSource getPageSourceDelegate() {
        if( !(context.get() instanceof PageSource) )
            throw new IllegalStateException("Contesto non valido");

        return (PageSource) context.get();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position){
        RichContentPageView view = new RichContentPageView(container.getContext(), position);
        // The container is cast to ReaderViewPager, so this adapter only works inside that pager;
        // the delegate forwards draw-finished events to it.
        setDelegateToPage(view.getContentPageView(), (ReaderViewPager)container);

        // Stores the inner view, not the wrapper returned below, which is why getRichView walks up
        // to the parent.
        pages.put(position, view.getContentPageView());

        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.requestLayout();
        view.prepareFocus();

        return view;

    }

    @Override
    public int getCount() {
        return getPageSourceDelegate().getPaginator().getRealPageNumber();
    }

    @Override
    public boolean isViewFromObject(View paramView, Object paramObject) {
        return paramView == paramObject;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        DLog.d(TAG, "la pagina " + position);
        // The wrapper is fetched before the map entry is removed because getRichView finds it
        // through that entry; in the other order rcpv would be null and all cleanup would be
        // skipped.
        RichContentPageView rcpv = getRichView(position);
        container.removeView(pages.get(position));
        pages.remove(position);
        if(rcpv != null) {
            assert rcpv.getContentPageView() != null;
            rcpv.getContentPageView().remove_hilight();
            container.removeView(rcpv.getContentPageView());

            rcpv.loseFocus(false, false);
            rcpv.getContentPageView().destroy();
            rcpv.destroy();

            container.removeView(rcpv);
        }
        container.requestLayout();
    }

    public PageView getPageView(int index){
        return (pages.get(index) != null) ? pages.get(index) : null;
    }


    public PageView getCurrentPage() {
        return getPageView(getCurrentIndex());
    }

    public float getCurrentPageScale() {
        // Throws NullPointerException if no page is stored at the current index, and
        // ClassCastException if its parent is not a RichContentPageView.
        return ((RichContentPageView)getCurrentPage().getParent()).getAttacher().getScale();
    }


    public PageView getView(int page) {
        return pages != null ? pages.get(page) : null;
    }


    public int getCurrentIndex(){
        return mCurrent;
    }

    public boolean setDisplayedIndex(int index){
        boolean result = false;
        // An out-of-range index leaves mCurrent unchanged and returns false; with 10 pages, for
        // example, 10 is rejected and 9 is accepted.
        if( isIndexOk(index) ){
            setCurrentIndex(index);
            result = true;
        }
        return result;
    }

    private void setCurrentIndex(int i){
        mCurrent = i;
    }

    private void setDelegateToPage(ContentPageView v, final ReaderViewPager readerViewPager){
        v.setDelegate(new PageView.PageViewDelegate() {

            public void pageViewDidFinishDrawingEntireBitmap(PageView page) {
                if (readerViewPager != null) {
                    readerViewPager.triggerDelegate(page, false);
                }
            }

            public void pageViewDidFinishDrawingPatch(PageView page) {
                if (readerViewPager != null) {
                    readerViewPager.triggerDelegate(page, true);
                }
            }

            @Override
            public void changeRichStatus(FocusManager.Status status, int index) {
                RichContentPageView rcpv = getRichView(index);
                if(rcpv != null) {
                    rcpv.setStatus(status);
                }
            }

        });
    }

    public boolean isIndexOk(int index){
        return (index >= 0) && (index < this.getCount());
    }


    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes ViewPager destroy and re-create every item on notifyDataSetChanged,
        // so pages are rebuilt rather than reused.
        return POSITION_NONE;
    }


    public void destroy(ViewGroup container){

        try {
            container.removeAllViews();
        } catch(Exception e) {

        }


        for (int i=0; i<pages.size();i++) {
            RichContentPageView rcpv = getRichView(pages.keyAt(i));
            if(rcpv != null) {
                rcpv.loseFocus(false, false);
                rcpv.destroy();
            }
        }

        pages.clear();

    }

    public void stopOtherPages(int currentPage) {

        for (int i=0;i<pages.size() ;i++ ) {
            ContentPageView p = (ContentPageView) pages.valueAt(i);
            // A negative currentPage matches every entry, which stopTasks uses with -1 to stop all
            // pages; otherwise only pages other than the given one lose focus. Each value is cast
            // to ContentPageView, the type instantiateItem stores.
            if( p.getPage() != currentPage || currentPage < 0) {
                RichContentPageView rcpv = getRichView(pages.keyAt(i));
                if(rcpv != null) {
                    rcpv.loseFocus(false, false);
                }
            }
        }
    }

    public RichContentPageView getRichView(int index) {
        PageView p = getView(index);
        if(p != null) {
            ViewParent parent = p.getParent();
            if(parent != null) {
                // Only a RichContentPageView parent counts; a detached view or any other parent
                // gives null.
                if(parent instanceof RichContentPageView) {
                    return (RichContentPageView)parent;
                }
            }
        }
        return null;
    }


    public void stopTasks() {
        stopOtherPages(-1);
    }

    public synchronized void clearHiLights() {


        // Clears highlights on the current page and its two neighbours; a neighbour that is not
        // stored, such as index -1 on the first page, yields null, and the NullPointerException is
        // swallowed.
        try {
            getPageView(getCurrentIndex()-1).remove_hilight();
        } catch (NullPointerException e) {}

        try {
            getCurrentPage().remove_hilight();
        } catch (NullPointerException e) {}

        try {
            getPageView(getCurrentIndex() + 1).remove_hilight();
        } catch (NullPointerException e) {}


    }



}
