/*
 * Shows the owned magazines through a LibraryAdapter over a tiled shelf background, and switches
 * between a normal and an edit state from the options menu. The current state lives in mState:
 * setState stores the new state and then lets it refresh the adapter, whose cells ask getState
 * whether to show delete buttons. A static weak reference to the latest instance lets adapter
 * cells and their delete dialogs reach the fragment without holding on to it. Each resume returns
 * the screen to the normal state.
 */
package it.quariza.library;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import it.quariza.IssuesAdapter;
import it.quariza.IssuesFragment;
import it.quariza.R;
import it.quariza.utils.Utils;

import java.lang.ref.WeakReference;

public class LibraryFragment extends IssuesFragment {

    /**
     * The most recently created instance, held weakly so that static access does not keep a
     * destroyed fragment alive. It is null before the first onCreate and after that instance is
     * destroyed.
     */
    private static WeakReference<LibraryFragment> currentFragment;

    private LibraryFragmentState mState;

    public static WeakReference<LibraryFragment> getCurrent(){
        return currentFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // normalState is a field initialiser, so it is already set by this point.
        mState = normalState;
        currentFragment = new WeakReference<LibraryFragment>(this);
    }
    
    @Override
    protected IssuesAdapter createAdapter(Activity act, ActionBar bar) {
        return new LibraryAdapter(act, bar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.issue_fragment_library, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The edit item comes from the menu inflated by the superclass and is made visible here;
        // findItem must find it, or the next call throws.
        MenuItem item = menu.findItem(R.id.edit_menu);
        item.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean z = false;
        
        if (item.getItemId() == R.id.edit_menu) {
            // Edit mode is entered only when canDownload allows it and is left unconditionally;
            // the item counts as handled even when neither happens.
            if ((getState() != editState) && canDownload()){
                setState(editState);
            }
            else if ( getState() == editState ){
                setState(normalState);
            }
            z = true;
        } else z = super.onOptionsItemSelected(item);

        return z;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        View v = getView();
        if (v != null){
            // Posted so that the reset to the normal state, and the adapter refresh it triggers,
            // run after resume has finished, which drops any edit mode left from before the pause.
            v.post(new Runnable() {
                @Override
                public void run() {
                    setState(normalState);
                }
            });
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // After the current fragment is destroyed, getCurrent returns null and cells fall back to hiding delete buttons.
        if (currentFragment != null && currentFragment.get() == this) {
            currentFragment = null;
        }
    }
    
    protected int getShelfResource(){
        return R.drawable.shelf_white;
    }

    @Override
    protected void setShelfBackground(){
        // The shelf image is scaled to the display width and one issue block's height, then
        // repeated vertically. For example, a 1080-pixel-wide display and a 300-pixel block give a
        // 1080×300 tile repeated down the grid.
        int dstHeight = getResources().getDimensionPixelSize(R.dimen.issue_block_height);
        Bitmap shelfBitmap = BitmapFactory.decodeResource(getResources(), getShelfResource());

        int dstWidth = Utils.Media.getDisplaySizes(getActivity()).first;

        Bitmap shelfScaled = Bitmap.createScaledBitmap(shelfBitmap, dstWidth, dstHeight, true);
        BitmapDrawable background = new BitmapDrawable(getResources(), shelfScaled);
        background.setTileModeY(Shader.TileMode.REPEAT);
        getGridView().setBackgroundDrawable(background);
    }

    /**
     * Normal state hides delete buttons and refreshes the adapter only if one exists.
     */
    LibraryFragmentState normalState = new LibraryFragmentState() {
        @Override public void setupState(){
            if (getAdapter() != null){
                getAdapter().notifyDataSetChanged();
            }
        }
        @Override public boolean shouldShowDeleteButton(){
            return false;
        }
    };
    
    /**
     * Edit state shows delete buttons and expects the adapter to exist.
     */
    LibraryFragmentState editState = new LibraryFragmentState() {
        @Override
        public void setupState() {
            getAdapter().notifyDataSetChanged();
        }

        @Override
        public boolean shouldShowDeleteButton(){
            return true;
        }
    };

    private boolean canModify() {
        return canDownload();
    }

    public LibraryFragmentState getState() {
        // A null state throws only when Utils.App.isInDebug is true; otherwise null is returned.
        if (Utils.App.isInDebug() && (mState == null)){
            throw new RuntimeException("State cannot be null");
        }
        return mState;
    }

    public void setState(LibraryFragmentState state) {
        // The state is stored before setupState runs, because setupState refreshes the adapter and
        // cells customized afterwards read getState.
        this.mState = state;
        state.setupState();
    }

    /**
     * Each state decides what a refresh does and whether cells show delete buttons.
     */
    abstract class LibraryFragmentState{
        public abstract void setupState();
        public abstract boolean shouldShowDeleteButton();
    }

    public LibraryFragmentState getNormalState(){
        return normalState;
    }
    
    public LibraryFragmentState getEditState(){
        return editState;
    }
    
}
