/*
 * Feeds the library grid with the magazines the user owns, read from the shared Library, and
 * redraws the grid when the library reports a change. getCount refreshes the magazine count, and
 * that count then drives the filler-cell test, the view types and the magazine lookup for each
 * position. customizeCell builds each new issue cell: a Read or Download button depending on
 * whether the magazine is stored locally, a cover with a blurred shadow, and a pre-draw step that
 * lines up the cover, text and buttons with the shelf. Delete buttons appear only while the
 * current LibraryFragment is in a state that asks for them, and DeleteListener removes a magazine
 * after confirmation.
 */
package it.quariza.library;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.quariza.IssuesAdapter;
import it.quariza.R;
import it.quariza.entities.Magazine;
import it.quariza.treenewsstand.utils.CallingZombieException;
import it.quariza.utils.DLog;
import it.quariza.utils.Utils;
import it.quariza.utils.dialogs.ConfirmDialogFragment;
import it.quariza.widgets.ExpandedTouchRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.List;

public class LibraryAdapter extends IssuesAdapter implements Library.LibraryUpdatedCallback {

    private static final int ISSUE_CELL_TYPE = 0;
    private static final int EMPTY_CELL_TYPE = 1;

    private Library mLibrary;
    private Context mContext;

    /**
     * Owned-magazine count as read by the most recent getCount. shouldShowEmptyBlockAtEnd,
     * getItemViewType and magazineIndexForViewIndex all rely on it, so they are only current after
     * the list has called getCount.
     */
    private int numberOfMagazines;
    /**
     * Height in pixels of the left shelf bitmap, or null when there is no such bitmap; covers are
     * placed so that their bottom edge sits at this height within the cell.
     */
    private Integer libraryShelfQuote;

    public LibraryAdapter(Activity act, ActionBar bar) {
        super(act, bar);

        // Registers this adapter for library changes, which arrive in libraryUpdated, and keeps
        // the library returned by the registration call.
        mLibrary =  Library.getInstance(act).getUpdateObservable().addObserver(this);

        if (drawableCellLeft != null) {
            assert drawableCellLeft instanceof BitmapDrawable;
            Bitmap bmp = ((BitmapDrawable) drawableCellLeft).getBitmap();
            if (bmp != null) {
                float quote = 1.0f * bmp.getHeight();
                libraryShelfQuote = (int) quote;
            }
        }

    }

    /**
     * Adds a filler cell when the grid has more than one column and the magazine count is odd. For
     * example, 2 columns and 5 magazines give a sixth, empty cell that completes the last row.
     */
    protected boolean shouldShowEmptyBlockAtEnd(){
        return (getColumnNumber() > 1
                && (numberOfMagazines % 2 == 1));
    }

    @Override
    protected int getBitmapShelfResource() {
        return R.drawable.shelf_white;
    }

    @Override
    public int getItemViewType(int position){
        return (shouldShowEmptyBlockAtEnd() && position == numberOfMagazines)? EMPTY_CELL_TYPE: ISSUE_CELL_TYPE;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        // Re-reads the owned magazines on every call. For example, 3 magazines in 2 columns give a
        // count of 4, and position 3 becomes the empty cell.
        numberOfMagazines = mLibrary.getOwnedMagazines().size();
        int count = numberOfMagazines;
        if (shouldShowEmptyBlockAtEnd()){
            count ++;
        }
        return count;
    }

    @Override
    protected Integer magazineIndexForViewIndex(int position){
        return (shouldShowEmptyBlockAtEnd()
                && position == numberOfMagazines)?
                    null:
                    super.magazineIndexForViewIndex(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        int viewType = getItemViewType(position);

        switch (viewType){
            case ISSUE_CELL_TYPE:
                v = super.getView(position, convertView, parent);
                break;
            case EMPTY_CELL_TYPE:
                v =  getEmptyCell(parent);
                break;
            default: break;
        }

        return v;
    }

    @Override
    protected void customizeCell(View cell, boolean created, final int position) {
        View view = cell;

        if (created) {
            Magazine mag = mLibrary.magazineAtIndex(magazineIndexForViewIndex(position));
            // A newly created issue cell must map to an owned magazine; any other case fails at
            // once.
            if (mag == null){
                throw new RuntimeException();
            }

            ExpandedTouchRelativeLayout firstRowButtonContainer = (ExpandedTouchRelativeLayout) view.findViewById(R.id.firstRowButtonContainer);
            TextView title = (TextView) view.findViewById(R.id.titleTextView);
            Button firstButton = (Button) view.findViewById(R.id.firstButton);
            Button previewButton = (Button) view.findViewById(R.id.previewButton);
            final ProgressBar imageProgressIndicator = (ProgressBar) view.findViewById(R.id.imageIndicator);
            final View opaqueView = view.findViewById(R.id.opaqueView);

            final ImageView imageView = (ImageView) view.findViewById(R.id.asyncImageView);
            TextView progressTextView = (TextView) view.findViewById(R.id.progressTextView);

            final TextView description = (TextView) view.findViewById(R.id.descriptionTextView);
            ProgressBar downloadProgressBar = (ProgressBar) view.findViewById(R.id.progressBarDownload);
            final Button retryButton = (Button) view.findViewById(R.id.retryButton);
            final Button imageButton = (Button) view.findViewById(R.id.imageButton);
            final ImageButton deleteButton = (ImageButton) view.findViewById(R.id.deleteButton);
            final RelativeLayout imageContainer = (RelativeLayout) view.findViewById(R.id.imageContainer);

            final RelativeLayout rootBlock = (RelativeLayout) view.findViewById(R.id.issueblock_root);
            final View fieldsContainer = view.findViewById(R.id.fieldsLinearContainer);
            // Text fields stay hidden until the pre-draw step below has placed them against the
            // cover.
            fieldsContainer.setVisibility(View.INVISIBLE);

            title.setTextColor(Color.BLACK);
            description.setTextColor(0xFF444444);

            title.setText(mag.getTitle());
            description.setText(mag.getDescription());

            ReadListener openClickListener = new ReadListener(mag, false);
            final DownloadListener downloadListener = new DownloadListener(mag, position, view);

            // A downloaded magazine gets Read plus a Retry button; any other magazine gets
            // Download and no Retry.
            if (mLibrary.isMagazineOnFS(mag)) {
                firstButton.setText(R.string.read_label);
                firstButton.setBackgroundDrawable(readButtonDrawable_Library);
                retryButton.setVisibility(View.VISIBLE);
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Retry is offered only while canDownload allows it. After confirmation it
                        // re-runs the download listener, and cancelling does nothing.
                        if (canRetry()){

                            ConfirmDialogFragment newFragment = ConfirmDialogFragment.newInstance(
                                    v.getContext(),
                                    R.string.retry_dialog_text,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            downloadListener.onClick(null);
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }
                            );

                            // getActivity may throw CallingZombieException; in that case the
                            // dialog is not shown and the stack trace is printed. The same pattern
                            // recurs in DeleteListener and libraryUpdated.
                            try {
                                newFragment.show(getActivity().getFragmentManager(), "confirmDialog");
                            } catch (CallingZombieException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                firstButton.setOnClickListener(openClickListener);
            }
            else {
                firstButton.setText(R.string.download_label);
                firstButton.setOnClickListener(downloadListener);
                retryButton.setVisibility(View.GONE);
            }

            previewButton.setVisibility(View.GONE);

            view.setTag(R.id.issue_block_position_tag, position);

            imageProgressIndicator.setVisibility(View.GONE);
            opaqueView.setVisibility(View.GONE);

            // A blur radius of 20 with OUTER draws only a halo outside the cover's shape, and that
            // halo serves as the shadow.
            BlurMaskFilter blurFilter = new BlurMaskFilter(20, BlurMaskFilter.Blur.OUTER); //shadow depth
            final Paint shadowPaint = new Paint();
            shadowPaint.setMaskFilter(blurFilter);

            int[] offsetXY = new int[2];
            Bitmap originalBitmap = mag.getIconBitmap();

            if (originalBitmap != null) {
                // extractAlpha returns the blurred mask, which is larger than the cover, and
                // writes into offsetXY where the cover sits relative to it. The mask is copied to
                // a mutable ARGB_8888 bitmap so a Canvas can draw the cover on it at the negated
                // offset; an offset of (-20, -20) draws the cover at (20, 20).
                Bitmap shadowImage = originalBitmap.extractAlpha(shadowPaint, offsetXY);
                Bitmap shadowImage32 = shadowImage.copy(Bitmap.Config.ARGB_8888, true);

                try {
                    Canvas c = new Canvas(shadowImage32);
                    c.drawBitmap(originalBitmap, -offsetXY[0], -offsetXY[1], null);
                    imageView.setImageBitmap(shadowImage32);
                }
                catch (Exception e) {
                    DLog.e(getClass().getSimpleName(), e.getMessage());
                    imageView.setImageBitmap(originalBitmap);
                }
            }
            else imageView.setImageResource(R.drawable.default_cover);

            progressTextView.setVisibility(View.GONE);
            downloadProgressBar.setVisibility(View.GONE);

            imageButton.setVisibility(View.VISIBLE);
            imageButton.setOnClickListener(openClickListener);

            // Even positions use the left shelf image and odd positions the right one, which pairs
            // the cells two per row.
            if (position % 2 == 0) {
                view.setBackgroundDrawable(drawableCellLeft);
            }
            else {
                view.setBackgroundDrawable(drawableCellRight);
            }

            // A block that has not been positioned yet stays invisible, so the cover never shows
            // in its unadjusted place. The Boolean tag set in the pre-draw step marks the block as
            // positioned.
            if (rootBlock.getTag() == null)
                rootBlock.setVisibility(View.INVISIBLE);
            final Runnable setupCellForLoadedImage = new Runnable() {
                @Override
                public void run() {
                    Rect imageFrame = Utils.ImageViewUtils.getImageFrame(imageView);
                    // Nothing moves until the image frame is known.
                    if (imageContainer != null && imageFrame != null) {
                        // If the bottom of the button row lies lower than the cover frame is tall,
                        // the row is lifted by the difference. For example, a bottom at 250 and a
                        // frame height of 220 move the row up by 30.
                        int posizione = (int) (firstRowButtonContainer.getHeight() + firstRowButtonContainer.getY());
                        if (posizione > imageFrame.height()){
                            int scarto = posizione - imageFrame.height();
                            int spostamento = scarto * -1;
                            firstRowButtonContainer.setTranslationY(spostamento);
                        }
                        // Places the container so the cover's bottom meets the shelf line, and the
                        // text fields then start at the cover's top. For example, a shelf height
                        // of 300 and a frame bottom of 280 give Y 20.
                        imageContainer.setY(libraryShelfQuote - imageFrame.bottom);
                        fieldsContainer.setY(imageContainer.getY() + imageFrame.top);
                        //don't set deleteButton.setY() here, look below
                        if (rootBlock.getTag() == null) {
                            rootBlock.setTag(Boolean.TRUE);
                            rootBlock.setVisibility(View.VISIBLE);
                        }
                        fieldsContainer.setVisibility(View.VISIBLE);
                    }
                }
            };

            // This runs before every draw while the cell is attached to a window. Returning true
            // lets each frame draw.
            final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    setupCellForLoadedImage.run();
                    return true;
                }
            };
            // A cell that is already attached gets the listener now. The attach listener adds it
            // on later attachment and removes it on detach, so each listener is tied to the
            // observer of the window the cell is currently in.
            if (imageView.getWindowToken() != null) {
                imageView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
            imageView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                }
            });

            // Delete buttons show only while the current LibraryFragment is in a state that asks
            // for them; with no live fragment they stay hidden.
            boolean shouldShowDeleteButton = false;
            WeakReference<LibraryFragment> weakfrag = LibraryFragment.getCurrent();
            if (weakfrag != null){
                LibraryFragment frag = weakfrag.get();
                if (frag != null){
                    shouldShowDeleteButton = frag.getState().shouldShowDeleteButton();
                }
            }

            // INVISIBLE rather than GONE keeps the button measured, so the posted runnable can
            // read its width and height.
            deleteButton.setVisibility(shouldShowDeleteButton? View.INVISIBLE: View.GONE);
            final boolean showDelete = shouldShowDeleteButton;

            // Posted so that it runs after the current layout work. It centres the button on the
            // cover's top-right corner; a 40-pixel button, for example, ends up 20 pixels left of
            // and above that corner.
            deleteButton.post(new Runnable() {
                @Override
                public void run() {
                    if (showDelete){
                        Rect imageFrame = Utils.ImageViewUtils.getImageFrame(imageView);
                        if (imageFrame != null) {
                            deleteButton.setX(imageContainer.getX() + imageFrame.right - deleteButton.getWidth()/2);
                            deleteButton.setY(imageContainer.getY() + imageFrame.top - deleteButton.getHeight()/2);
                            deleteButton.setVisibility(View.VISIBLE);

                            float pivotX = (imageContainer.getX() + imageContainer.getWidth()/2f)/rootBlock.getWidth();
                            float pivotY = (imageContainer.getY() + imageContainer.getHeight()/2f)/rootBlock.getHeight();
                        }
                    }
                }
            });

            DeleteListener deleteListener = new DeleteListener(mag);
            deleteButton.setOnClickListener(deleteListener);

            // Outside the delete state, any animation left on the cover or the button is cleared.
            if (!shouldShowDeleteButton) {
                imageContainer.setAnimation(null);
                deleteButton.setAnimation(null);

            }

            // A description that is empty or a single space collapses to zero height.
            if(description.getText().toString().equals(" ") || description.getText().toString().isEmpty()){
                description.setHeight(0);
            }
        }

    }

    @Override
    public void libraryUpdated(Library newsstand, List<Magazine> libraryMagazines) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clearCellCache();
                    notifyDataSetChanged();
                }
            });
        } catch (CallingZombieException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation before deleting. Either answer returns the library screen to its
     * normal state, but only the positive answer removes the magazine from the shared Library.
     */
    protected class DeleteListener implements View.OnClickListener {

        final Magazine mMag;

        public DeleteListener( Magazine mag) {
            mMag = mag;
        }

        /**
         * Does nothing when no LibraryFragment is currently alive.
         */
        private void setNormalState(){
            WeakReference<LibraryFragment> weakF = LibraryFragment.getCurrent();
            if (weakF != null){
                LibraryFragment f = weakF.get();
                if (f != null){
                    f.setState(f.getNormalState());
                }
            }
        }

        @Override
        public void onClick(final View v) {

            // delete_dialog_text is a format string that receives the magazine title.
            String message = String.format(v.getContext().getString(R.string.delete_dialog_text), mMag.getTitle());

            ConfirmDialogFragment newFragment = ConfirmDialogFragment.newInstance(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Library lib = Library.getInstance(v.getContext().getApplicationContext());
                            lib.removeMagazine(mMag);
                            setNormalState();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setNormalState();
                        }
                    }
            );
            try {
                newFragment.show(getActivity().getFragmentManager(), "confirmDialog");
            } catch (CallingZombieException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Retry follows the same rule as a fresh download.
     */
    private boolean canRetry(){
        return canDownload();
    }

    /**
     * Fixed adapter settings: the downloading-block cache is on, the background is bitmap-based,
     * and no colour shelf drawable is supplied.
     */
    @Override
    protected boolean shouldUseDownloadingBlockCache() {
        return true;
    }

    @Override
    protected BackgroundType getBackgroundType(){
        return BackgroundType.BITMAP;
    }

    @Override
    protected BitmapDrawable getColorBitmapDrawableForShelf(){
        return null;
    }

}
