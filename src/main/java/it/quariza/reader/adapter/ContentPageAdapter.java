/*
 * Pager adapter that takes its page count from the host context, which must implement PageSource;
 * it creates no page views of its own.
 */
package it.quariza.reader.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import it.quariza.reader.activity.PageSource;

public class ContentPageAdapter extends PagerAdapter {

	private final Context mContext;

    /**
     * Checked on every call rather than in the constructor, so a wrong context only fails, with
     * IllegalStateException, when the count is first asked for.
     */
    private PageSource getPageSourceDelegate() {
        if( !(mContext instanceof PageSource) )
            throw new IllegalStateException("Contesto errato");

        return (PageSource) mContext;
    }

    public ContentPageAdapter(Context c){
        mContext = c;
    }


    @Override
    public int getCount() {
        return getPageSourceDelegate().getPageManager().getPageCount();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return false;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }
}
