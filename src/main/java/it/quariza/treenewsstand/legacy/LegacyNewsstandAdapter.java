/*
 * Fills the issue cells of the tree newsstand grid. getView counts each call and hands the base
 * adapter a null convertView, and the customizeCell override binds a newly added cell. Binding
 * gathers subscription tokens from a CredentialsSource context, builds a CellViewBean of the child
 * views, then picks the first button's drawable, label and listener from the magazine's
 * MagazineAction and those tokens. It also wires the delete and cover buttons, alternates left and
 * right backgrounds, and loads the cover through Picasso or from the bitmap a successful Picasso
 * load stored on the Magazine. Deleting goes through a confirm dialog to the TreeIssuesController.
 */
package it.quariza.treenewsstand.legacy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import it.quariza.R;
import it.quariza.entities.Magazine;
import it.quariza.newsstand.CoverDialogActivity;
import it.quariza.newsstand.NewsstandAdapter;
import it.quariza.preferences.AppSettingsManager;
import it.quariza.security.SubscriptionAppSecurity;
import it.quariza.services.WebServicesImpl;
import it.quariza.subscriptions.CredentialsSource;
import it.quariza.subscriptions.ExternalSubscription;
import it.quariza.subscriptions.MyAlertUtils;
import it.quariza.treenewsstand.TreeIssuesController;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;
import it.quariza.treenewsstand.TreeIssuesState;
import it.quariza.treenewsstand.TreeWebServicesImpl;
import it.quariza.treenewsstand.utils.CallingZombieException;
import it.quariza.treenewsstand.utils.ListenerUtils;
import it.quariza.treenewsstand.utils.NetworkUtils;
import it.quariza.treenewsstand.utils.Reply;
import it.quariza.utils.Utils;
import it.quariza.utils.dialogs.ConfirmDialogFragment;
import it.quariza.widgets.ExpandedTouchRelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class LegacyNewsstandAdapter extends NewsstandAdapter {


    /**
     * CellViewBean.setup dereferences title, description, image view, first, image and delete
     * buttons, so those ids must exist in this layout.
     */
    @Override
    public int getCellLayoutId() {
        return R.layout.tree_issueblock;
    }

    /**
     * Key under which applyPersistedIconImage stores its pre-draw listener on the image view, so
     * the posted runnable can fetch and remove that same instance.
     */
    private static final int PREDRAW_LISTENER_KEY = R.id.predraw_listener_key;
    public static String ISSUES_CELLVIEW_TAG = "ISSUE_CELLVIEW";
    /**
     * Counts getView calls over the adapter's life only for the debug log, and is never reset.
     */
    private int cellCount = 0;

    public LegacyNewsstandAdapter(Activity act, ActionBar actionBar) {
        super(act, actionBar);
    }

    /**
     * Returns null for a non-Activity context, and customizeCell calls isDeleteAllowed on the
     * result directly, so cells need an Activity context.
     */
    private TreeIssuesState getState(Context ctx) {
        return ctx instanceof Activity ? TreeIssuesQuariZaActivity.getState((Activity) ctx) : null;
    }

    /**
     * When the lookup throws CallingZombieException, it prints the stack trace and returns null;
     * doDelete's OK listener calls it at click time, not when the dialog is built.
     */
    private TreeIssuesController getController() {
        TreeIssuesController controller = null;
        try {
            controller = TreeIssuesQuariZaActivity.getController(getActivity());
        } catch (CallingZombieException e) {
            e.printStackTrace();
        }

        return controller;
    }

    @Override
    protected boolean shouldShowEmptyBlockAtEnd() {
        return false;
    }


    /**
     * Has no body, so every setVisibility(view, v) call in customizeCell (retry, preview,
     * progress, opaque, image button, fields container) leaves those views at the visibility they
     * already have.
     */
    public void setVisibility(View view , int v){
        // No-op
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reads the recycled view's tag without acting on it; a NullPointerException from a
        // missing tag is caught and ignored.
        if (convertView != null) {
            try {
                String cachedViewTag = convertView.getTag().toString();
                LegacyNewsstandAdapter.ISSUES_CELLVIEW_TAG.equals(cachedViewTag);

            } catch (NullPointerException e) {

            }
        }

        cellCount++;
        Log.d("Adapter", "PrintedCells: "+cellCount);

        // Passes null instead of convertView, so the base adapter gets no view to reuse from this
        // adapter.
        return super.getView(position, null, parent);

    }

    /**
     * Binds only when addedCell is true; otherwise the cell is left exactly as it was.
     */
    @Override
    protected void customizeCell(final View cell, boolean addedCell, int position) {

        final View view = cell;


        if (addedCell) {


            /* Retrieve logged user's subscriptions */
            List<ExternalSubscription> token_list = new ArrayList<ExternalSubscription>();
            // These stay false and an empty list unless the cell's context implements
            // CredentialsSource; then the subscription flag and all tokens in the stored
            // credentials feed the not-owned branch below.
            Boolean subscription_enabled = false;
            CredentialsSource cs = null;

            if (cell.getContext() instanceof CredentialsSource) {

                cs = (CredentialsSource) cell.getContext();
                subscription_enabled = cs.isSubEnabled();

                if (cs.getCredentials() != null) {

                    SubscriptionAppSecurity.SubscriptionUserCredentials c = cs.getCredentials();

                    if (c != null) {

                        if (c.getData() != null) {
                            token_list.addAll(c.getData());
                        }

                    }

                }

            }


            // Building the bean looks up the child views and resets them, so nothing from an
            // earlier binding carries into this one.
            final CellViewBean vb = new CellViewBean(view,position);





            vb.firstButton.setEnabled(true);
            //TEXT COLOR CHANGE
            Boolean dark_tone = (Boolean) AppSettingsManager
                    .getInstance(cell.getContext())
                    .getPreferenceForKey("newsstand_tone_dark");

            // Light tone gets black button text; the unboxing needs newsstand_tone_dark to hold a
            // non-null Boolean.
            if(!dark_tone){
                vb.firstButton.setTextColor(Color.BLACK);
            }


            //get text color from settings manager
            if(vb.description!=null){
                int text_color = AppSettingsManager.getInstance(cell.getContext()).getColorForKey("newsstand_issue_descr_color");
                vb.description.setTextColor(text_color);
            }

            int txtcolor = AppSettingsManager.getInstance(cell.getContext()).getColorForKey("newsstand_issue_title_color");
            vb.title.setTextColor(txtcolor);


            // The position is mapped through magazineIndexForViewIndex before the lookup; with no
            // magazine the method returns, and the cell keeps only the colors and cleared fields
            // set so far.
            final Magazine mag = mNewsstand.magazineAtIndex(magazineIndexForViewIndex(position));

            if (mag == null) {
                Log.d(getClass().getSimpleName(),"Abnormal condition, magazine is null ... will let it go");
                return;
            }


            vb.title.setText(mag.getTitle());


            if(vb.description!=null){
                vb.description.setText(mag.getDescription());
            }

            //hide retry button
            setVisibility(vb.retryButton,View.GONE);


            // TO_READ shows the read label plus, when allowed, delete; TO_DOWNLOAD shows the free
            // text or download label and follows connectivity; any other action is handled as a
            // paid or subscription issue.
            MagazineAction action = getMagazineAction(mag, cell.getContext());

            // Set only where the subscribing-message listener is installed, so the generic
            // first-button listener at the end does not replace it.
            boolean don_t_attach_listener = false;
            if (vb.firstButton != null) {


                vb.firstButton.setEnabled(true);
                vb.firstButton.setVisibility(View.VISIBLE);


                if (action == MagazineAction.TO_READ) {
                    vb.firstButton.setBackgroundDrawable(readButtonDrawable);
                    vb.firstButton.setText(R.string.read_label);

                    // Delete shows only for readable issues whose state allows deletion; otherwise
                    // it stays GONE from CellViewBean.setup.
                    if (getState(cell.getContext()).isDeleteAllowed()) {
                        vb.deleteButton.setVisibility(View.VISIBLE);

                        vb.deleteButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                doDelete(mag);
                            }

                        });

                    }

                } else if (action == MagazineAction.TO_DOWNLOAD) {
                    vb.firstButton.setBackgroundDrawable(freeButtonDrawable);


                    if (mag.isFree()) {
                        String freeLabel = mNewsstand.getTextForFreeMagazine();
                        vb.firstButton.setText(freeLabel);
                    } else {

                        vb.firstButton.setText(R.string.download_label);
                    }

                    applyNetworkAvailability(vb.firstButton);
                    applyNetworkAvailability(vb.imageButton);

                } else {

                    if (subscription_enabled) {

                        // When the tokens validate for this issue, the Magazine object itself is
                        // marked free and given the tokens, so later reads of it see it as free,
                        // and the button is styled as a download.
                        if (ExternalSubscription.validateIssueId(token_list, mag)) {

                            vb.firstButton.setEnabled(true);
                            vb.firstButton.setVisibility(View.VISIBLE);
                            mag.setFree(true);


                            mag.setExtTokens(token_list);

                            vb.firstButton.setBackgroundDrawable(freeButtonDrawable);


                            // isFree() was just set true on this path, so the free text is what
                            // gets shown.
                            if (mag.isFree()) {
                                String freeLabel = mNewsstand.getTextForFreeMagazine();
                                vb.firstButton.setText(freeLabel);
                            } else {

                                vb.firstButton.setText(R.string.download_label);
                            }

                            applyNetworkAvailability(vb.firstButton);
                            applyNetworkAvailability(vb.imageButton);

                        } else {

                            // Without a valid token, on-store issues show their price, and other
                            // issues show a subscribing label whose click only opens an
                            // informational dialog.
                            if (mag.getIsOnStore()) {
                                vb.firstButton.setBackgroundDrawable(payButtonDrawable);
                                vb.firstButton.setText(mag.getPrice());
                            } else {
                                vb.firstButton.setBackgroundDrawable(payButtonDrawable);
                                vb.firstButton.setText(R.string.subscribing);
                                don_t_attach_listener = true;
                                vb.firstButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // SET TITLE
                                        String dialog_title = cell.getContext().getString(R.string.app_name);
                                        Object o_app_title =
                                                AppSettingsManager.getInstance(cell.getContext()).
                                                        getPreferenceForKey("app_title");

                                        // The app_title preference replaces the app name as dialog
                                        // title only when it is a non-empty String.
                                        if (o_app_title instanceof String) {
                                            String app_title = (String)o_app_title;
                                            if (!app_title.isEmpty()) {
                                                dialog_title = app_title;
                                            }
                                        }



                                        // ALERT DIALOG
                                        AlertDialog alert = MyAlertUtils.busyDialog(
                                                cell.getContext(),
                                                dialog_title,
                                                cell.getContext().getString(R.string.message_subscription_button),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                    }
                                                }
                                        );

                                        alert.show();
                                    }
                                });
                            }

                        }

                    } else {

                        vb.firstButton.setBackgroundDrawable(payButtonDrawable);
                        vb.firstButton.setText(mag.getPrice());
                    }

                }

                // The listener comes from getFirstButtonListener; its willDelegateClick and
                // didDelegateClick hooks have empty bodies here.
                if (!don_t_attach_listener) {
                    final View.OnClickListener rightListenerForAction = getFirstButtonListener(mag, position, view);

                    vb.firstButton.setOnClickListener(new ListenerUtils.DelegatingOnClickListener(rightListenerForAction) {
                        @Override
                        public void willDelegateClick(View clickedView) {

                        }

                        @Override
                        public void didDelegateClick(View clickedView) {
                        }
                    });
                }
            }


            if (vb.previewButton != null) {
                // The condition picks VISIBLE only for a non-empty preview id on a NOT_OWNED or
                // PREVIEW issue; both branches go through the bodiless setVisibility.
                if (mag.getPreviewID() != null && mag.getPreviewID().length() > 0 &&
                        (mag.getOwnership() == Magazine.MagazineOwnership.NOT_OWNED ||
                                mag.getOwnership() == Magazine.MagazineOwnership.PREVIEW)) {
                    setVisibility(vb.previewButton,View.VISIBLE);
                } else {
                    setVisibility(vb.previewButton, View.GONE);
                }
            }

            view.setTag(R.id.issue_block_position_tag, position);


            //# image

            setVisibility(vb.imageProgressIndicator,View.VISIBLE);
            setVisibility(vb.opaqueView,View.VISIBLE);

            if(vb.imageView!=null){
                vb.imageView.setImageBitmap(null);
            }



            setVisibility(vb.imageButton,View.VISIBLE);

            // When the issue is not readable and deletion is off, a cover tap opens
            // CoverDialogActivity with the lower-cased issue id. When it is readable and deletion
            // is off, the cover reuses the first button's listener. With deletion on, the cover
            // keeps the null listener from setup.
            if (action != MagazineAction.TO_READ & !getState(cell.getContext()).isDeleteAllowed()) {

                vb.imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(v.getContext(), CoverDialogActivity.class);
                        i.putExtra("issueID", mag.getIssueID().toLowerCase());
                        v.getContext().startActivity(i);
                    }
                });

            } else if (action == MagazineAction.TO_READ && !getState(cell.getContext()).isDeleteAllowed()){
                vb.imageButton.setOnClickListener(getFirstButtonListener(mag, position, view));
            }

            // Position 0 is always left. With the subscription block in one column, positions
            // 0,1,2,3 give left,left,right,left; otherwise they give left,right,left,right.
            if (position == 0) {

                view.setBackgroundDrawable(drawableCellLeft);

            } else if (SHOW_SUBSCRIPTION_BLOCK) {

                // With two columns, even positions compare equal to 0 and take the left drawable,
                // for example 2 gives left and 3 gives right.
                if (position % 2 == (getColumnNumber() == 2 ? 0 : 1))


                    view.setBackgroundDrawable(drawableCellLeft);
                else
                    view.setBackgroundDrawable(drawableCellRight);

            } else {

                if (position % 2 == 0) {

                    view.setBackgroundDrawable(drawableCellLeft);

                } else {
                    view.setBackgroundDrawable(drawableCellRight);
                }

            }


            //#progress text

            setVisibility(vb.progressTextView,View.GONE);

            //# asynchronous image
            Bitmap bmp = mag.getIconBitmap();
            setVisibility(vb.fieldsContainer,View.INVISIBLE);

            // A bitmap already stored on the magazine picks the reuse path; with none, Picasso
            // downloads the cover and stores it on success.
            if (bmp == null ) {

                applyIconImage(mag, vb);

            } else {

                applyPersistedIconImage(mag, vb);

            }

            // HIDE description if empty or null or smth. else
            if (" ".equals(vb.description.getText().toString()) ||
                    vb.description.getText().toString().isEmpty()  ||
                    vb.description ==null){
                // An empty or single-space description collapses to zero height so it takes no
                // room in the cell.
                vb.description.setHeight(0);
            }

        }

    }


    /**
     * Holds one cell's child views; a new bean is made on each binding and is not kept on the
     * view.
     */
    public class CellViewBean {
        View view;
        int position;

        RelativeLayout rootBlock;
        RelativeLayout imageContainer;
        View fieldsContainer;
        TextView title;
        Button firstButton;
        Button previewButton;
        ProgressBar imageProgressIndicator;
        View opaqueView;
        ImageView imageView;
        TextView progressTextView;
        TextView description;
        ExpandedTouchRelativeLayout firstRowButtonContainer;
        Button retryButton;
        Button imageButton;
        ImageButton deleteButton;

        //constructor needs the view
        public CellViewBean(View view, int position) {
            this.view = view;
            this.position = position;
            this.setup();
        }

        private void setup() {

            /* look up the cell's child views */
            title = (TextView) view.findViewById(R.id.titleTextView);
            firstButton = (Button) view.findViewById(R.id.firstButton);
            previewButton = (Button) view.findViewById(R.id.previewButton);
            imageProgressIndicator = (ProgressBar) view.findViewById(R.id.imageIndicator);
            opaqueView = view.findViewById(R.id.opaqueView);
            imageView = (ImageView) view.findViewById(R.id.asyncImageView);
            progressTextView = (TextView) view.findViewById(R.id.progressTextView);
            description = (TextView) view.findViewById(R.id.descriptionTextView);
            rootBlock = (RelativeLayout) view.findViewById(R.id.issueblock_root);
            imageContainer = (RelativeLayout) view.findViewById(R.id.imageContainer);
            fieldsContainer = view.findViewById(R.id.fieldsLinearContainer);


            firstRowButtonContainer = (ExpandedTouchRelativeLayout) view.findViewById(R.id.firstRowButtonContainer);
            retryButton = (Button) view.findViewById(R.id.retryButton);
            imageButton = (Button) view.findViewById(R.id.imageButton);
            deleteButton = (ImageButton) view.findViewById(R.id.deleteButton);

            // Clears title, description and image, hides delete, and removes the first, delete and
            // image button listeners before any binding.
            title.setText("");
            description.setText("");
            imageView.setImageBitmap(null);
            deleteButton.setVisibility(View.GONE);
            firstButton.setOnClickListener(null);
            deleteButton.setOnClickListener(null);
            imageButton.setOnClickListener(null);

        }

    }

    /**
     * Loads the icon URL scaled into 300x300 with centerInside. On success it hides the spinner
     * and stores the bitmap on the magazine, so later bindings take applyPersistedIconImage. On
     * error it shows default_cover at 150x120 and stores nothing, so the next binding downloads
     * again.
     */
    private void applyIconImage(Magazine mag, final CellViewBean vb) {

        final Magazine magazine = mag;

        String imageUrl =
                TreeWebServicesImpl.PXBUrlBuilder.buildUrlPath(magazine, WebServicesImpl.ImageMagazine.ICON, mActivityRef.get());


        Picasso.with(mActivityRef.get())
                .load(imageUrl)
                .resize(300, 300)
                .centerInside()
                .into(vb.imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        vb.imageProgressIndicator.setVisibility(View.GONE);
                        magazine.setIconBitmap(((BitmapDrawable) vb.imageView.getDrawable()).getBitmap());
                    }

                    @Override
                    public void onError() {
                        vb.imageProgressIndicator.setVisibility(View.GONE);


                        Picasso.with(mActivityRef.get())
                                .load(R.drawable.default_cover)
                                .resize(150, 120)
                                .into(vb.imageView);
                    }
                });
    }

    /**
     * Acts only when the image view's drawable currently holds no bitmap; it then shows the stored
     * bitmap, hides the spinner and registers a one-shot pre-draw listener.
     */
    private void applyPersistedIconImage(final Magazine mag, final CellViewBean vb) {

        BitmapDrawable bmd = (BitmapDrawable) vb.imageView.getDrawable();

        Bitmap ckbm = bmd.getBitmap();

        if (ckbm == null) {


            Bitmap bmp = mag.getIconBitmap();


            vb.imageView.setImageBitmap(bmp);
            vb.imageView.invalidate();
            vb.imageProgressIndicator.setVisibility(View.GONE);


            // --- when the issue icon has been loaded ---
            ViewTreeObserver.OnPreDrawListener setupCellForLoadedImagePreDrawListener =
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {

                            Rect imageFrame = Utils.ImageViewUtils.getImageFrame(vb.imageView);

                            // Reveals the fields and root block only when the container exists and
                            // getImageFrame returned a frame; in both cases the listener then
                            // removes itself.
                            if (vb.imageContainer != null && imageFrame != null) {

                                int imageSpaceBottom = (int) (vb.firstRowButtonContainer.getHeight() +
                                        vb.firstRowButtonContainer.getY());

                                if (vb.rootBlock.getTag() == null) {

                                    vb.rootBlock.setTag(true);

                                }

                                //show
                                vb.fieldsContainer.setVisibility(View.VISIBLE);
                                vb.rootBlock.setVisibility(View.VISIBLE);

                            }

                            // Remove this listener after the current draw pass
                            vb.imageView.post(new Runnable() {
                                @Override
                                public void run() {

                                    // Removal is posted rather than done inside onPreDraw, and the
                                    // listener is found through PREDRAW_LISTENER_KEY, so that tag
                                    // must still hold this instance when the runnable runs.
                                    vb.imageView
                                            .getViewTreeObserver()
                                            .removeOnPreDrawListener(
                                                    (ViewTreeObserver.OnPreDrawListener) vb.imageView.getTag(PREDRAW_LISTENER_KEY));

                                }
                            });

                            // Returning true lets the current draw go ahead.
                            return true;
                        }

                    };


            vb.imageView.getViewTreeObserver()
                    .addOnPreDrawListener(setupCellForLoadedImagePreDrawListener);
            vb.imageView.setTag(PREDRAW_LISTENER_KEY, setupCellForLoadedImagePreDrawListener);
            // --- when the issue icon has been loaded ---

        }

    }

    /**
     * Mirrors connectivity only at bind time; nothing here updates the button when the network
     * changes later.
     */
    private void applyNetworkAvailability(Button firstButton) {

        if (NetworkUtils.isConnected(firstButton.getContext())) {
            firstButton.setEnabled(true);
        } else {
            firstButton.setEnabled(false);
        }

    }

    /**
     * Formats delete_dialog_text with the title and shows a confirm fragment where OK asks the
     * controller to delete and No does nothing. A CallingZombieException prints its trace, and no
     * dialog is shown.
     */
    private void doDelete(final Magazine mag) {
        try {
            final String message = String.format(getActivity().getString(R.string.delete_dialog_text),
                    mag.getTitle()
            );



            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int buttonId) {
                    getController().handleDoDelete(mag);
                }
            };


            DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int buttonId) {

                }
            };



            ConfirmDialogFragment newFragment = ConfirmDialogFragment.newInstance(message, okListener , noListener);
            newFragment.show(getActivity().getFragmentManager(), "confirmDialog");

        } catch (CallingZombieException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapts the four-argument callback to the three-argument imageDownloaded by recording
     * replyType in the field first, so the subclass's handler can read it.
     */
    public static abstract class OnPersistableImageDownloaded implements WebServicesImpl.OnImageDownloaded {
        Reply.Type replyType;

        public void imageDownloaded(WebServicesImpl.ImageMagazine istance, Bitmap image, Magazine magazine, Reply.Type replyType) {
            this.replyType = replyType;
            this.imageDownloaded(istance, image, magazine);
        }

    }

}
