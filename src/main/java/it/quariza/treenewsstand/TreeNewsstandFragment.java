/*
 * Shows a folder tree of newsstand issues as a horizontal ViewPager in which each page is a
 * PageNewsstandFragment for one folder id. PageAdapter keeps those ids as a navigation stack: the
 * last entry is the open folder, and the first is the root. Folder selection pushes an id, while
 * closing a folder or going to the root pops ids and scrolls the pager to the last page. Swiping
 * to any earlier page drops the last page. The stack is saved in instance state, and observers
 * registered in onStart and removed in onStop refresh pages and the menu when the tree model, the
 * network status or the delete-allowed state changes.
 */
package it.quariza.treenewsstand;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.quariza.IssuesAdapter;
import it.quariza.R;
import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.newsstand.Newsstand;
import it.quariza.newsstand.NewsstandFragment;
import it.quariza.preferences.AppSettingsManager;
import it.quariza.treenewsstand.utils.NetworkUtils;
import it.quariza.utils.DLog;
import it.quariza.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TreeNewsstandFragment extends Fragment
        implements Newsstand.NewsstandCallback, NavigationDelegate {

    /**
     * Arguments and saved-state key that holds the folder id a PageNewsstandFragment displays.
     */
    public static final String FOLDER_ID = "it.quariza.treenewsstand.FOLDER_ID";
    private static final String TAG = "TreeNewsstandFragment";
    /**
     * Saved-state key for the list of folder ids returned by PageAdapter.getNavigationStack, read
     * back in onCreateView.
     */
    private static final String NAVIGATION_STACK_ID = "it.quariza.treenewsstand.NAVIGATION_STACK_ID";
	private NewsstandMenu.NewsstandMenuView newssStandMenu;
    PageAdapter pageAdapter;
    /**
     * Observer on the tree model, created in onStart and unregistered in onStop.
     */
    private DataSetObserver dataSetObserver;

    /**
     * One pager page: a NewsstandFragment whose grid lists the contents of the folder named in its
     * arguments, with an optional banner header loaded from an asset.
     */
    public static class PageNewsstandFragment extends NewsstandFragment {

        private String currentFolderId;
        /**
         * Assigned a fresh MyObserver in each onStart and unregistered in onStop, so it is null
         * before the first start.
         */
        DataSetObserver dataSetObserver;


		private Observer networkStatusObserver;
        private Observer deleteAllowedObserver;

        /**
         * The host activity must implement NavigationDelegate, or this cast throws
         * ClassCastException.
         */
        private NavigationDelegate getNavigationDelegate() {return (NavigationDelegate) getActivity();}

        public BackStage getBackStage() {
            // The host activity must also implement BackStage, which supplies the tree model and
            // the state observables used below.
            return (BackStage)getActivity();
        }

		private NewsstandMenu newssStandMenu;

        @Override
        protected IssuesAdapter createAdapter(Activity act, ActionBar bar) {
            // The grid adapter is bound to this page's folder id, so onCreate must have read
            // currentFolderId from the arguments before the adapter is created.
            return new TreeNewsstandAdapter(act, bar, getBackStage(),
                    getNavigationDelegate(),
                    currentFolderId);
        }

        @Override
        protected void setShelfBackground() {
            // no shelf background set in this fragment
        }

        public String getCurrentFolderId(){
            return currentFolderId;
        }

        public DataSetObserver getDataSetObserver(){
            return dataSetObserver;
        }

        /**
         * Runs when the shared tree model changes: it refreshes the grid adapter and then
         * recomputes the column count, because content may have become empty or non-empty.
         */
        private class MyObserver extends DataSetObserver {
            @Override
            public void onChanged() {
                getAdapter().notifyDataSetChanged();
                setupGridviewForAdapterContents();
            }
        }

        /**
         * Uses the column count from resources, but drops to a single column when the
         * TreeNewsstandAdapter reports empty content, so the empty-state item spans the full
         * width.
         */
        private int getNumColumnsForAdapterContents(){
            int numColumns = getResources().getInteger(R.integer.number_of_columns);
            if( getAdapter() instanceof TreeNewsstandAdapter) {
                TreeNewsstandAdapter ta = (TreeNewsstandAdapter) getAdapter();
                if( ta.isEmptyContent()) {
                    numColumns = 1;
                }
            }
            return numColumns;
        }

        /**
         * Pages must be built through this factory, because onCreate reads the folder id from the
         * arguments bundle and would get null without it.
         */
        public static PageNewsstandFragment createWithId(String folderId) {
            PageNewsstandFragment newPage = new PageNewsstandFragment();
            Bundle arguments = new Bundle();
            arguments.putString(FOLDER_ID, folderId);
            newPage.setArguments(arguments);
            return newPage;
        }

        /**
         * Banner bitmap built by trigger_banner and kept across calls, so onActivityCreated can
         * reuse it; it stays null when no banner asset exists.
         */
        private Bitmap result=null;

        /**
         * Shrinks only: a bitmap wider than max_device_width is scaled to that width with its
         * height reduced by the same factor, and any other bitmap is returned unchanged. Example:
         * 2000x1000 with max 1000 gives factor 2.0 and a 1000x500 result.
         */
        private Bitmap prescale(Bitmap source, int max_device_width){
            int origWidth = source.getWidth();
            int origHeight = source.getHeight();
            if( origWidth>max_device_width ) {
                float factor = ((float)origWidth) / max_device_width;
                // width and height values are set maintaining the aspect ratio of the image
                int new_height = (int) (origHeight / factor);
                return Bitmap.createScaledBitmap(source, max_device_width, new_height, true);
            }else{
                return source;
            }
        }

        /**
         * Same arithmetic as prescale, but it returns only the target size without creating a
         * bitmap, so the scale factor can be computed before any scaling happens.
         */
        private Pair<Integer, Integer> get_prescale_size(Bitmap source, int max_device_width){
            int origWidth = source.getWidth();
            int origHeight = source.getHeight();
            if( origWidth>max_device_width ) {
                float factor = ((float)origWidth) / max_device_width;
                // width and height values are set maintaining the aspect ratio of the image
                int new_height = (int) (origHeight / factor);
                return new Pair<Integer, Integer>(max_device_width, new_height);
            }else{
                return new Pair<Integer, Integer>(origWidth, origHeight);
            }

        }

        /**
         * Builds a header banner as wide as the display's first dimension (hW). The banner is
         * first fitted to the larger display dimension (maxW), then either cropped at the centre
         * or scaled to hW. Example: a 1080x1920 display with a 3000-wide asset gives maxW 1920 and
         * factor 0.64; 1536*0.64 is about 983, which is not above 1080, so the image is scaled to
         * 1920 wide, padding is 420, and a centred 1080-wide strip is kept.
         */
        private void trigger_banner(View view){
            // Does nothing unless the banner preference names an asset that opens, so the asset
            // bitmap load below is not attempted for a missing file.
            if(this.hasEdicolaLogoSplit()){
                Object filenameObj = AppSettingsManager.getInstance(getActivity()).getPreferenceForKey("edicola_logo_banner");
                if( filenameObj!=null && filenameObj instanceof String ){

                    int maxW = Math.max( Utils.Media.getDisplaySizes(getActivity()).first, Utils.Media.getDisplaySizes(getActivity()).second) ;
                    int hW = Utils.Media.getDisplaySizes(getActivity()).first;
                    Bitmap banner_src = Utils.Media.getBitmapFromAsset(getActivity(), (String) filenameObj);
                    Bitmap b_res;
                    Pair<Integer, Integer> bmp = get_prescale_size(banner_src, maxW);
                    float bmp_scale_factor = ((float)bmp.first)/((float)banner_src.getWidth());
                    if( 1536*bmp_scale_factor>hW ){
                        // When the check above is true, the target width is bmp.first times hW
                        // divided by the header logo width resource times the scale factor, which
                        // gives a narrower image before the crop.
                        int new_width = (int) ((float) bmp.first * ((float) hW / (getActivity().getResources().getInteger(R.integer.newsstand_header_logo_width) * bmp_scale_factor)));
                        b_res = prescale(banner_src, new_width);
                    } else {
                        b_res = prescale(banner_src, bmp.first);
                    }
                    // A positive difference means the image is wider than hW, so half of the
                    // excess is cut from each side. With an odd difference, integer division
                    // leaves the strip one pixel wider than hW.
                    int padding = (b_res.getWidth() - hW) / 2;
                    if (padding >= 0) {
                        result = Bitmap.createBitmap(b_res, padding, 0, b_res.getWidth() - 2 * padding, b_res.getHeight());
                    } else {
                        // A negative padding means the image is narrower than hW, so it is scaled
                        // up to exactly hW wide and the height is scaled by the same ratio.
                        float resH = ((float) hW / b_res.getWidth()) * b_res.getHeight();
                        result = Bitmap.createScaledBitmap(b_res, hW, (int) resH, true);
                    }
                    // The header is applied here only when an adapter already exists;
                    // onActivityCreated sets a header from result again in either case.
                    if( getAdapter()!=null) {
                        ImageView im = new ImageView(getActivity());
                        im.setImageBitmap(result);
                        im.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        im.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        getAdapter().setHeaderView(im);
                    }
                }
            }
        }

        /**
         * Returns true only when the "edicola_logo_banner" preference is a String and the
         * AssetManager can open an asset by that name. The stream is closed at once, and an
         * IOException leaves the result false.
         */
        private boolean hasEdicolaLogoSplit(){
            boolean found = false;
            Object filenameObj = AppSettingsManager.getInstance(getActivity()).getPreferenceForKey("edicola_logo_banner");
            if( filenameObj!=null && filenameObj instanceof String ){
                AssetManager assetManager = getActivity().getAssets();
                InputStream istr;
                try {
                    istr = assetManager.open((String) filenameObj);
                    istr.close();

                    found = true;
                } catch (IOException e) {}
            }
            return found;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            trigger_banner(getView());
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            //Set as the current folder the one passed in the fragment arguments
            currentFolderId = getArguments().getString(FOLDER_ID);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            trigger_banner(view);
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // A new ImageView is created from result even when it is null, in which case the
            // header shows no image. setupGridviewForAdapterContents runs here because the grid
            // and adapter exist only from this point.
            super.onActivityCreated(savedInstanceState);
            ImageView im = new ImageView(getActivity());
            im.setImageBitmap(result);
            im.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            im.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            getGridView().setClipChildren(false);
            getAdapter().setHeaderView(im);
            setupGridviewForAdapterContents();
        }

        @Override
        public void onViewStateRestored(Bundle savedInstanceState) {
            super.onViewStateRestored(savedInstanceState);

        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        }

        @Override
        public void onPrepareOptionsMenu(Menu menu) {
        }

        @Override
        public void onStart() {
            // Subscribes to network status only when the activity offers it; onStop makes the
            // matching instanceof check before removing the observer.
            if(getActivity() instanceof NetworkUtils.NetworkMonitoringObservable){
                NetworkUtils.NetworkStatusObservable networkStatus = ((NetworkUtils.NetworkMonitoringObservable) getActivity()).getNetworkMonitorObservable();
                networkStatusObserver = new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                        getAdapter().notifyDataSetChanged();
                    }
                };
                networkStatus.addObserver(networkStatusObserver);
            }
            // Changes in whether deletion is allowed only need the grid redrawn, so this observer
            // just notifies the adapter.
            deleteAllowedObserver = new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    getAdapter().notifyDataSetChanged();
                }
            };
            getBackStage().getState().getDeleteAllowedObservable().addObserver(deleteAllowedObserver);

            // A new observer is created on every start and registered with the tree model shared
            // with the outer fragment. onStop unregisters this same instance through
            // getDataSetObserver.
            dataSetObserver = new MyObserver();
            getBackStage().getTreeModel().registerObserver(getDataSetObserver());

            super.onStart();
        }

        @Override
        public void onResume() {
            super.onResume();
            Log.d(this.getClass().getSimpleName(), "onResume:"+ getArguments().getString(FOLDER_ID));
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onStop() {
            super.onStop();
            // Undoes each registration made in onStart, so a stopped page no longer reacts to
            // model, network or delete-allowed changes.
            getBackStage().getTreeModel().unregisterObserver(getDataSetObserver());
            if(getActivity() instanceof NetworkUtils.NetworkMonitoringObservable){
                NetworkUtils.NetworkStatusObservable networkStatus = ((NetworkUtils.NetworkMonitoringObservable) getActivity()).getNetworkMonitorObservable();
                networkStatus.deleteObserver(networkStatusObserver);
            }
            getBackStage().getState().getDeleteAllowedObservable().deleteObserver(deleteAllowedObserver);
            deleteAllowedObserver = null;

        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            ((TreeNewsstandAdapter) getAdapter()).unregisterFromSharedAdapter();
        }

        @Override
        public void onDetach() {
            super.onDetach();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            outState.putString(FOLDER_ID, currentFolderId);
            super.onSaveInstanceState(outState);
        }

        /**
         * setNumColumns is called only when the count differs, which avoids relayout on model
         * changes that keep the same column count.
         */
        private void setupGridviewForAdapterContents(){
            int wishedColumns = getNumColumnsForAdapterContents();
            int currentColumns = getGridView().getNumColumns();
            if(getGridView().getNumColumns() != wishedColumns){
                getGridView().setNumColumns(wishedColumns);
            }

        }
    }

    private PageAdapter getPageAdapter(){
        return pageAdapter;
    }

    private void setPageAdapter(PageAdapter pageAdapter) {
        this.pageAdapter = pageAdapter;
    }

    private ViewPager getNewsstandPageView() {
        // Valid only while the view exists, so every navigation method below depends on this
        // fragment's view.
        return (ViewPager)getView().findViewById(R.id.pager);
    }

    /**
     * Pager adapter over a stack of folder ids, one page per id in order. The last id is the page
     * on top, and the pop and drop methods always keep at least one id.
     */
    public static class PageAdapter extends FragmentStatePagerAdapter {

        public LinkedList<String> getIdNavigationList(){
            return idNavigationList;
        }

        private LinkedList<String> idNavigationList;


        public boolean hasPage(String rootFolderId) {
            return idNavigationList.contains(rootFolderId);
        }

        TreeNewsstand.TreeNewsstandModel treeConfig;

        /**
         * Copies the saved stack, so later pushes and pops do not change the caller's list; an
         * empty list leaves the pager empty until onStart pushes the root.
         */
        public PageAdapter(FragmentManager fm, TreeNewsstand.TreeNewsstandModel treeConfig, List<String> savedNavigationStack) {
            super(fm);

            this.treeConfig = treeConfig;

            idNavigationList = new LinkedList<>(savedNavigationStack);
            if(savedNavigationStack.size() > 0){
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        /**
         * Removes the top id only while two or more remain, then notifies so that the pager
         * discards that page; returns whether a page was removed.
         */
        public boolean dropLastPage() {
            if(getIdNavigationList().size() > 1){
                getIdNavigationList().removeLast();
                notifyDataSetChanged();
                return true;
            }
            return false;
        }

        @Override
        public int getCount() {
            return idNavigationList.size();
        }

        @Override
        public Fragment getItem(int position) {
            // A position past the end falls back to the first id. Example: with 3 ids, position 3
            // makes the test 4 > 3 true, so the root folder is used.
            int pos = (position + 1) > getCount() ? 0 : position;
            String folderId = idNavigationList.get(pos);
            return PageNewsstandFragment.createWithId(folderId);
        }

        /**
         * Keeps a page whose folder id is still in the stack and marks every other page, including
         * non-page objects, as POSITION_NONE. notifyDataSetChanged then removes exactly the popped
         * pages.
         */
        @Override
        public int getItemPosition(Object object) {
            String folderId = null;
            int itemPosition = POSITION_NONE;
            if(object instanceof PageNewsstandFragment){

                PageNewsstandFragment f = (PageNewsstandFragment)object;
                folderId = (f).getCurrentFolderId();
                if(folderId == null){
                    itemPosition = POSITION_NONE;
                }else{
                    if (idNavigationList.contains(folderId)){
                        itemPosition = POSITION_UNCHANGED;
                    }
                }
            }


            Log.d("NAV", folderId+":"+itemPosition);
            Log.d("NAV", idNavigationList.toString());
            return itemPosition;
        }

        private int getLastPage() {
            return idNavigationList.size()-1;
        }

        /**
         * Scrolls with animation to the last index, which is -1 while the stack is empty.
         */
        public void lastPageOnTop(ViewPager viewPager) {
            int lastPage = getLastPage();
            viewPager.setCurrentItem(lastPage, true);
        }

        /**
         * Only changes the list; the ViewPager overload adds notification, scrolling and the
         * update bracket.
         */
        private boolean popPage() {
            boolean popped = false;
            DLog.d("NAV", "popPage 1");
            if(idNavigationList.size() > 1) {
                idNavigationList.removeLast();
                popped = true;
            }
            return popped;
        }

        /**
         * Wraps the pop in startUpdate and finishUpdate; the pager is notified and moved to the
         * new top only when an id was actually removed.
         */
        public boolean popPage(ViewPager viewPager) {
            DLog.d("NAV", "popPage");
            this.startUpdate(viewPager);
            boolean didPop = popPage();
            if (didPop) {
                this.notifyDataSetChanged();
                this.lastPageOnTop(viewPager);
            }
            this.finishUpdate(viewPager);
            return didPop;
        }

        /**
         * Calls popPage(viewPager) repeatedly until it returns false, which leaves only the first
         * id. A stack that already has exactly one id is left as it is.
         */
        public void popToRoot(ViewPager viewPager) {

            DLog.d( "NAV", "popToRoot");

            if(idNavigationList.size() != 1) {

                this.startUpdate(viewPager);
                //Pop pages until popPage tells it can't
                boolean didpop;
                do {
                    didpop = this.popPage(viewPager);
                }
                while (didpop);

                this.notifyDataSetChanged();
                this.lastPageOnTop(viewPager);
                this.finishUpdate(viewPager);
            }
        }

        public void pushPage(String folderId) {
            DLog.d("NAV", "pushPage1");

            // Duplicate ids are not checked here, so the same folder can appear on the stack more
            // than once.
            idNavigationList.add(folderId);
            notifyDataSetChanged();
        }

        /**
         * Pushes the id and then scrolls to the new last page inside the update bracket.
         */
        public void pushPage(ViewPager viewPager, String folderId) {
            DLog.d("NAV", "pushPage");
            pushPage(folderId);
            notifyDataSetChanged();
            this.startUpdate(viewPager);

            this.lastPageOnTop(viewPager);
            this.finishUpdate(viewPager);


        }

        /**
         * Returns a copy of the stack for saving to a Bundle.
         */
        public ArrayList<String> getNavigationStack(){
            return new ArrayList<>(idNavigationList);
        }
    }



    @Override
    public void newsstandUpdated(Newsstand newsstand, List<Magazine> magazines,
                                 boolean magazinesChanged) {
		// Any newsstand update only triggers the back stage's updater dialog; the magazine list
		// and the changed flag are not used.
		getBackStage().triggerUpdaterDialog();
    }

    @Override
    public void issuePurchased(Newsstand newsstand, Magazine mag) {

    }


	@Override
    public void onAttach(Activity activity) {
        DLog.d(TAG, "onAttach");
        super.onAttach(activity);

		// Enables menu callbacks for this fragment, so onCreateOptionsMenu creates newssStandMenu
		// before onPrepareOptionsMenu uses it.
		setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        DLog.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);



    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DLog.d(TAG, "onCreateView");

        List<String> savedNavigationStack = null;

        // After recreation, the saved stack brings back the same folder pages; a fresh start
        // begins with an empty stack, and onStart then adds the root.
        if (savedInstanceState != null) {
            savedNavigationStack = savedInstanceState.getStringArrayList(NAVIGATION_STACK_ID);
        }else{
            savedNavigationStack = new ArrayList<String>();
        }

        // Uses the child fragment manager, because the pages are nested fragments owned by this
        // fragment.
        setPageAdapter(new PageAdapter(getChildFragmentManager(), getBackStage().getTreeModel(), savedNavigationStack));

        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view == null) {
            view = inflater.inflate(R.layout.fragment_pager, container, false);
        } else {
            Log.d(TAG, "view restored");
        }
        ViewPager newsstandPageView = (ViewPager) view.findViewById(R.id.pager);

        PageAdapter adapter = (PageAdapter) newsstandPageView.getAdapter();

        final AppSettingsManager settings = AppSettingsManager.getInstance(getActivity());
        int color = settings.getColorForKey("newsstand_background_color");
        newsstandPageView.setBackgroundColor(color);
        newsstandPageView.setBackgroundColor(color);


        // Attaches the newly built adapter, which replaces any adapter the inflated or restored
        // pager already had.
        newsstandPageView.setAdapter(pageAdapter);

        return view;
    }




    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onStart() {
        DLog.d(TAG, "onStart");

        // Every tree model change scrolls to the top page and refreshes the options menu through
        // onModelChanged.
        dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                onModelChanged();
            }
        };

        final String rootFolderId = "it.quariza.treenewsstand.entities.ROOT_ID";
        // Pushes the root id only when the stack does not already hold it, so a restored stack is
        // not given a second root.
        if(!getPageAdapter().hasPage(rootFolderId))
            getPageAdapter().pushPage(rootFolderId);

        getPageAdapter().lastPageOnTop(getNewsstandPageView());

        getNewsstandPageView().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int page) {
                // Moving to any page other than the last, for example by swiping back, drops the
                // last page. A swipe therefore acts like a single navigateUp.
                int lastPage = pageAdapter.getLastPage();
                if(lastPage != page){
                    //Drop last page
                    pageAdapter.dropLastPage();
                }
            }
        });



        // register observer with treeModel
        getBackStage().getTreeModel().registerObserver(getDataSetObserver());

        // Registers this fragment as a NewsstandCallback, so newsstandUpdated is called; onStop
        // removes it.
        Shared.getNewsstand(getActivity()).addObserver(this);
        super.onStart();
    }

    public DataSetObserver getDataSetObserver() {return dataSetObserver;}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        DLog.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        DLog.d(TAG, "onStop");

        getBackStage().getTreeModel().unregisterObserver(getDataSetObserver());
        Shared.getNewsstand(getActivity()).removeObserver(this);

        // Detaches the listener, so pager changes made while stopped do not drop pages.
        getNewsstandPageView().setOnPageChangeListener(null);

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        DLog.d(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        DLog.d(TAG, "onDestroy");
        super.onDestroy();

    }

    @Override
    public void onDetach() {
        DLog.d(TAG, "onDetach");
        super.onDetach();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current folder stack so that onCreateView can rebuild the same pages after
        // recreation.
        outState.putStringArrayList(NAVIGATION_STACK_ID, getPageAdapter().getNavigationStack());
        super.onSaveInstanceState(outState);
    }


    public BackStage getBackStage() {
        return (BackStage)getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		newssStandMenu = NewsstandMenu.NewsstandMenuView.create(getActivity(), menu, inflater, getBackStage().getController());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Depends on onCreateOptionsMenu having set newssStandMenu first.
        newssStandMenu.setup(getActivity(), menu, null);

    }



    @Override
    public boolean onFolderClose() {
        boolean shouldClose = false;
        try{
            getBackStage().getController().handleFolderClose();
            shouldClose = navigateUp();
        }catch (NullPointerException npe) {}
        return shouldClose;
    }

    @Override
    public void onFolderSelected(String folderId) {
        navigateToFolder(folderId);
    }

    public boolean navigateUp() {
        return getPageAdapter().popPage(getNewsstandPageView());
    }

    /**
     * Pushes the folder and animates to the new last index inside the pager's update bracket. Any
     * exception is logged rather than passed on to the caller.
     */
    public void navigateToFolder(String folderId) {
        try {
            getPageAdapter().startUpdate(getNewsstandPageView());
            getPageAdapter().pushPage(folderId);
            getNewsstandPageView().setCurrentItem(getPageAdapter().getCount() - 1, true);
            getPageAdapter().finishUpdate(getNewsstandPageView());
        }catch (Exception e){
            DLog.e(TAG, e + Log.getStackTraceString(e));
        }
    }

    public boolean navigateToLast() {
        getPageAdapter().lastPageOnTop(getNewsstandPageView());
        return true;
    }

    /**
     * Pops back to the root page and always reports success, even when the stack already held only
     * the root.
     */
    public boolean navigateRoot() {
        getPageAdapter().popToRoot(getNewsstandPageView());
        return true;
    }

    /**
     * Keeps the top folder page visible and has the activity rebuild the options menu for the new
     * model state.
     */
    public void onModelChanged() {
        getPageAdapter().lastPageOnTop(getNewsstandPageView());
        getActivity().invalidateOptionsMenu();
    }

}
