/*
 * Feeds the newsstand grid: it turns the newsstand's online magazine list into cells, adds a
 * subscription block and a filler cell so rows line up, and labels each issue's main button as
 * read, download or buy. The constructor registers the adapter with the newsstand, the library and
 * the download notifier, and their callbacks clear the cell cache and call notifyDataSetChanged.
 * getCount stores the magazine count that the position-mapping methods read, so it must run before
 * getView for the same data. Each cell finishes its layout in pre-draw listeners once its cover
 * bitmap is known. Owned issues with a newer online publication date can be offered for update,
 * one confirmation dialog at a time.
 */
package it.quariza.newsstand;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.quariza.IssuesAdapter;
import it.quariza.IssuesDownloadNotifier;
import it.quariza.IssuesFragment;
import it.quariza.QuariZaApplication;
import it.quariza.R;
import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.preferences.AppSettingsManager;
import it.quariza.services.Parameters;
import it.quariza.services.WebServicesImpl;
import it.quariza.treenewsstand.utils.CallingZombieException;
import it.quariza.utils.DLog;
import it.quariza.utils.Utils;
import it.quariza.utils.dialogs.ConfirmDialogFragment;
import it.quariza.widgets.ExpandedTouchRelativeLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewsstandAdapter extends IssuesAdapter implements Newsstand.NewsstandCallback, Library.LibraryUpdatedCallback, IssuesDownloadNotifier.Downloader {
	
	/**
	 * Click handler for the pay-priced button: it asks the newsstand for a purchase only when the
	 * inherited canDownload check passes, so a tap does nothing otherwise.
	 */
	protected class BuyListener implements View.OnClickListener {

        /**
         * Magazine captured when the cell was customized; the purchase request always refers to
         * this issue even if the cell is later reused.
         */
        private final Magazine mag;

		public BuyListener(Magazine magazine) {
            mag = magazine;
		}

		@Override
		public void onClick(View v) {
            if (canDownload()) {
                buy(mag);
            }
        }

	}
	
	/**
	 * Tracks whether the last newsstand update succeeded; getCount reports zero magazine cells
	 * until it is Loaded.
	 */
	public enum NewsstandAdapterStatus { NewsstandAdapterStatusNotLoaded, NewsstandAdapterStatusLoaded };
	
	/**
	 * When true, one grid cell at SUBSCRIPTION_POSITION is taken by the subscription block and
	 * magazine indices shift by one after it.
	 */
	protected boolean SHOW_SUBSCRIPTION_BLOCK = true;
	/**
	 * Grid position of the subscription block, set by the constructor from the column count: 1 for
	 * two columns, 0 for any other count.
	 */
	private int SUBSCRIPTION_POSITION = 1;

	/**
	 * Written by getCount and read by shouldShowEmptyBlockAtEnd, magazineIndexForViewIndex and
	 * getView; it holds the size seen at the last getCount call.
	 */
	private int numberOfMagazines;

    private int numberOfColumns = 1;

    private NewsstandAdapterStatus mStatus = NewsstandAdapterStatus.NewsstandAdapterStatusNotLoaded;
    protected Newsstand mNewsstand;
    private final Library mLibrary;
	private View subscriptionBlock;
	
    /**
     * Queue for the update chain: updateMagazinesSerially removes its head each time a dialog is
     * shown, so the list shrinks as the user confirms.
     */
    private List<Magazine> mMagazinesToUpdate = new ArrayList<>();
    /**
     * Result of getMagazineAction, checked in this order: TO_READ wins over TO_DOWNLOAD, which
     * wins over TO_BUY.
     */
    public enum MagazineAction {TO_DOWNLOAD, TO_BUY, TO_READ};
	
	public NewsstandAdapter(Activity act, ActionBar bar) {
		super(act, bar);
        // The column count comes from a resource, so it can differ by screen configuration; it
        // drives the subscription position, the filler rule and the empty-message position.
        numberOfColumns = act.getResources().getInteger(R.integer.number_of_columns);
        switch(numberOfColumns) {
            case 1:
                SUBSCRIPTION_POSITION = 0;
                break;
            case 2:
                SUBSCRIPTION_POSITION = 1;
                break;
            default:
                SUBSCRIPTION_POSITION = 0;
                break;
        }
        // The value returned by addObserver is kept as the newsstand reference; the same pattern
        // is used for the library below.
        mNewsstand = Shared.getNewsstand(act).addObserver(this);
        mLibrary = Library.getInstance(act).getUpdateObservable().addObserver(this);

        IssuesDownloadNotifier.getInstance(act.getApplicationContext()).addDownloader(this);

	}

    /**
     * TO_READ when the issue is in the database and on the file system; otherwise TO_DOWNLOAD when
     * it is free, already in the database or purchased; otherwise TO_BUY. A database entry without
     * its files therefore gets a download button, not a read button.
     */
    public static MagazineAction getMagazineAction(Magazine mag, Context ctx) {
        Library library = Library.getInstance(ctx);
        MagazineAction action = library.isMagazineInDBAndOnFS(mag) ? MagazineAction.TO_READ : ((mag.isFree() || library.isMagazineInDB(mag) || mag.isPurchased()) ? MagazineAction.TO_DOWNLOAD : MagazineAction.TO_BUY);
        return action;
    }
	
	/**
	 * Decides whether a blank filler cell closes the grid so the last row is full. With one column
	 * it appears only when there are no magazines. With two columns and the block, 4 magazines
	 * plus the block make 5 cells, so a filler makes 6; without the block, 3 magazines get a
	 * filler to make 4.
	 */
	protected boolean shouldShowEmptyBlockAtEnd() {
        boolean result = true;
        if (numberOfColumns == 1) {
            result = (this.numberOfMagazines == 0);
        }
        else { // 2 colonne
            if (SHOW_SUBSCRIPTION_BLOCK) {
                result = ((this.numberOfMagazines % 2) == 0);
            } else {
                result = ((this.numberOfMagazines % 2) == 1);
            }
        }
        return result;
	}
    /**
     * Worked case, loaded with two columns and the block: 4 magazines give 4 + 1 block + 1 filler
     * = 6. Before loading the count is 0. The offline check comes last and overrides everything
     * with 2, loaded or not.
     */
    @Override
    public int getCount() {
		int count = 0;
        if (mStatus == NewsstandAdapterStatus.NewsstandAdapterStatusLoaded) {
            // Side effect: refreshes numberOfMagazines, which the filler test on the next lines
            // and the later position mappings depend on.
            numberOfMagazines = mNewsstand.getOnlineMagazines().size();
            count = numberOfMagazines;

			if (SHOW_SUBSCRIPTION_BLOCK)
				count++;
			if (shouldShowEmptyBlockAtEnd())
				count++;
		}
		// If the online check throws, the exception is printed and the normal count is returned.
		try {
			if (!Utils.Device.isOnline(getApplicationContext()))
				return 2;
		} catch (CallingZombieException e) {
            e.printStackTrace();
		}
        Log.d("Adapter", "List items: " + count);

		return count;

	}

	@Override
	protected int getBitmapShelfResource() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Maps a grid position to an index in the online magazine list, or null for non-magazine
	 * cells. With two columns and the block: position 0 maps to 0, 1 (the block) to null, 2 to 1,
	 * 3 to 2, and the filler at numberOfMagazines + 1 to null.
	 */
	@Override
	protected Integer magazineIndexForViewIndex(int position) {
		Integer magazineIndex = null;
		if (shouldShowEmptyBlockAtEnd() && (position == ((SHOW_SUBSCRIPTION_BLOCK ? numberOfMagazines+1 : numberOfMagazines)))) {
			// The filler cell has no magazine, so the index stays null.
			;
		} else if (SHOW_SUBSCRIPTION_BLOCK) {
			
			if (position==0)
				magazineIndex = position;
			else if (position == SUBSCRIPTION_POSITION)
				magazineIndex = null;
			else
				magazineIndex = position-1;
		}
		else
			magazineIndex = super.magazineIndexForViewIndex(position);
		return magazineIndex;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// This local variable shadows the cached field of the same name; it only holds the view to
		// return.
		View subscriptionBlock;
		if (SHOW_SUBSCRIPTION_BLOCK && position==SUBSCRIPTION_POSITION) { 
			
			// The subscription block is inflated once and reused for every call, so the logo asset
			// is decoded only the first time.
			if (this.subscriptionBlock == null) {
				this.subscriptionBlock = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscriptionblock, parent, false);
				// The logo file name is read from the app settings and used only when it is a
				// String; otherwise the layout's own image stays.
				Object filenameObj = AppSettingsManager.getInstance(parent.getContext()).getPreferenceForKey("edicola_logo");
				if (filenameObj!=null && filenameObj instanceof String) {
					Bitmap bmp = Utils.Media.getBitmapFromAsset(parent.getContext(), (String)filenameObj);
					ImageView im = (ImageView)this.subscriptionBlock.findViewById(R.id.logoBigNewsstandImageView);
					im.setImageBitmap(bmp);
				}
				this.subscriptionBlock.setBackgroundDrawable(drawableCellRight);
			}
		
			subscriptionBlock = this.subscriptionBlock;
		} else if (shouldShowEmptyMessageIfThereAreNoMagazines() && position == emptyMessagePosition()) {
			subscriptionBlock = getNoMagazinesCell(parent, true, true);
		} else if (shouldShowEmptyBlockAtEnd() && (position == ((SHOW_SUBSCRIPTION_BLOCK ? numberOfMagazines+1 : numberOfMagazines)))) {
			subscriptionBlock = getEmptyCell(parent);
        } else {
			if (convertView!=null && convertView.getTag(CELLTYPE)==CELLTYPE_EMPTY) //è un cell type della classe base... ma imbroglio e lo salto! 
				convertView = null;
			// The cached subscription block must never be handed to the base class as a recycled
			// view, or one view would be shown in two grid cells; passing null forces a new cell.
			subscriptionBlock = super.getView(position, convertView==this.subscriptionBlock ? null : convertView, parent);
		}
		
		return subscriptionBlock;
	}
	@Override
	protected boolean shouldShowEmptyMessageIfThereAreNoMagazines() {
            // True when the newsstand, its list, or the list's contents are missing, so the empty
            // message covers the not-yet-loaded case too.
            return (mNewsstand == null || mNewsstand.getOnlineMagazines() == null || mNewsstand.getOnlineMagazines().size() == 0);
    }

	@Override
    protected int emptyMessagePosition() {
        // Zero in a two-column grid and one otherwise, which in one column places the message
        // after the subscription block at position 0.
        return (numberOfColumns == 2 ? 0 : 1);
    }
	/**
	 * Does its work only for newly created cells; a cell passed with created false keeps whatever
	 * it already shows.
	 */
	@Override	
    protected void customizeCell(final View cell, boolean created, int position) {
        if (created) {
			
			View view = cell;
			TextView title = (TextView)view.findViewById(R.id.titleTextView);
			
			int txtcolor = AppSettingsManager.getInstance(cell.getContext()).getColorForKey("newsstand_issue_title_color");
			title.setTextColor(txtcolor);

            Button firstButton = (Button) view.findViewById(R.id.firstButton);
            final Button previewButton = (Button) view.findViewById(R.id.previewButton);
            final ProgressBar imageProgressIndicator = (ProgressBar) view.findViewById(R.id.imageIndicator);
            final View opaqueView = view.findViewById(R.id.opaqueView);
            final ImageView imageView = (ImageView)view.findViewById(R.id.asyncImageView);
            TextView progressTextView = (TextView) view.findViewById(R.id.progressTextView);
            TextView description = (TextView) view.findViewById(R.id.descriptionTextView);
            final RelativeLayout rootBlock = (RelativeLayout) view.findViewById(R.id.issueblock_root);
            final RelativeLayout imageContainer = (RelativeLayout) view.findViewById(R.id.imageContainer);
            final View fieldsContainer = view.findViewById(R.id.fieldsLinearContainer);
            final ExpandedTouchRelativeLayout firstRowButtonContainer = (ExpandedTouchRelativeLayout) view.findViewById(R.id.firstRowButtonContainer);

            if (description != null) {
                description.setTextColor(AppSettingsManager.getInstance(cell.getContext()).getColorForKey("newsstand_issue_descr_color"));
            }

			Button retryButton = (Button)view.findViewById(R.id.retryButton);
			Button imageButton = (Button)view.findViewById(R.id.imageButton);
			
            // The magazine comes from mapping this grid position through
            // magazineIndexForViewIndex, so a position that maps to a missing issue makes it
            // throw.
            final Magazine mag = mNewsstand.magazineAtIndex(magazineIndexForViewIndex(position));

            if (mag == null) {
                // The message text depends on the debug flag, but both cases end the call with a
                // RuntimeException.
                throw new RuntimeException(Utils.App.isInDebug() ? "Abnormal condition" : "Magazine error");
            }

			title.setText(mag.getTitle());
            if (description != null)
                description.setText(mag.getDescription());

            if (retryButton != null) {
                retryButton.setVisibility(View.GONE);
            }

            // The same action decides the button look here and, via getListenerType, the click
            // handler, so label and behaviour match.
            MagazineAction action = getMagazineAction(mag, cell.getContext());

            if (firstButton != null) {
                if (action == MagazineAction.TO_READ) {
                    firstButton.setBackgroundDrawable(freeButtonDrawable);
                    firstButton.setText(R.string.read_label);
                }
                else if (action == MagazineAction.TO_DOWNLOAD) {
                    firstButton.setBackgroundDrawable(freeButtonDrawable);
                    if (mag.isFree()) {
                        // Free issues show a label supplied by the newsstand rather than the
                        // generic download string.
                        String freeLabel = mNewsstand.getTextForFreeMagazine();
                        firstButton.setText(freeLabel);
                    }
                    else
                        firstButton.setText(R.string.download_label);
                }
                else {
                    firstButton.setBackgroundDrawable(payButtonDrawable);
                    // Issues to buy show their price string as the button label.
                    firstButton.setText(mag.getPrice());
                }
                firstButton.setOnClickListener(getFirstButtonListener(mag, position, view));
            }

            if (previewButton != null) {
                // The preview button is shown only when the issue has a non-empty preview ID and
                // is either not owned or owned only as a preview.
                if (mag.getPreviewID() != null && mag.getPreviewID().length() > 0 && (mag.getOwnership() == Magazine.MagazineOwnership.NOT_OWNED || mag.getOwnership() == Magazine.MagazineOwnership.PREVIEW))
                    previewButton.setVisibility(View.VISIBLE);
                else
                    previewButton.setVisibility(View.GONE);
            }
			// The position tag lets the asynchronous cover callback check that this view still
			// shows the same cell before touching it.
			view.setTag(R.id.issue_block_position_tag, position);

            if (imageProgressIndicator != null)
                imageProgressIndicator.setVisibility(View.VISIBLE);
            if (opaqueView != null)
                opaqueView.setVisibility(View.GONE);

            if (imageView!=null)
                imageView.setImageResource(R.drawable.default_cover);

            if (imageButton!=null) {
                imageButton.setVisibility(View.VISIBLE);

                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(v.getContext(), CoverDialogActivity.class);
                        // The cover activity receives the issue ID in lower case, the same form
                        // used for newsstand lookups.
                        i.putExtra("issueID", mag.getIssueID().toLowerCase());
                        v.getContext().startActivity(i);
                    }

                });
            }

            // The left or right background follows the column. In two columns even positions sit
            // on the left, with or without the subscription block. Position 0 is always on the left.
            if (position == 0)
                view.setBackgroundDrawable(drawableCellLeft);
            else {
                if (SHOW_SUBSCRIPTION_BLOCK) {
                    if ((position % 2) == (numberOfColumns == 2 ? 0 : 1))
                        view.setBackgroundDrawable(drawableCellLeft);
                    else
                        view.setBackgroundDrawable(drawableCellRight);
                }
                else {
                    if ((position % 2) == 0)
                        view.setBackgroundDrawable(drawableCellLeft);
                    else
                        view.setBackgroundDrawable(drawableCellRight);
                }
            }

            if (progressTextView != null)
                progressTextView.setVisibility(View.GONE); //INIT

            // A non-null bitmap means the icon was already downloaded and stored on the magazine
            // object; the else branch uses it directly.
            Bitmap bmp = mag.getIconBitmap();

            // The title and buttons stay hidden until the pre-draw pass has placed them over the
            // cover frame, so they do not flash at the wrong place.
            fieldsContainer.setVisibility(View.INVISIBLE);

            if (bmp == null) {
                DLog.d("SCARICA", "passo da: customizeCell");
                Shared.getWebServices(view.getContext()).downloadImageForMagazineAsync(cell.getContext(), WebServicesImpl.ImageMagazine.ICON, mag, new WebServicesImpl.OnImageDownloaded() {
                    @Override
                    public void imageDownloaded(WebServicesImpl.ImageMagazine object, Bitmap image, Magazine magazine) {
                        if (image != null)
                            magazine.setIconBitmap(image);

                        final Object tag = view.getTag(R.id.issue_block_position_tag);
                        if (tag != null) {
                            int tagInt = (int) tag;
                            // A recycled view now tagged with another position is left alone, so a
                            // late download cannot change a cell that shows a different issue.
                            if (tagInt == position) {
                                imageProgressIndicator.setVisibility(View.GONE);

                                // A root block without the TRUE tag has never been revealed; it is
                                // hidden until the pre-draw pass has placed its contents.
                                if(rootBlock.getTag() == null) {
                                    rootBlock.setVisibility(View.INVISIBLE);
                                }

                                Runnable setupCellForLoadedImage = new Runnable() {
                                    @Override
                                    public void run() {
                                        Rect imageFrame;
                                        imageFrame = Utils.ImageViewUtils.getImageFrame(imageView);
                                        if(imageContainer != null && imageFrame != null) {

                                            // Bottom of the first button row: when it lies below
                                            // the cover frame's height, the row is raised by the
                                            // difference. For example a bottom of 500 px over a
                                            // 420 px frame gives a translation of -80.
                                            int posizione = (int)(firstRowButtonContainer.getHeight() + firstRowButtonContainer.getY());
                                            if(posizione > imageFrame.height()) {
                                                int scarto = posizione - imageFrame.height();
                                                firstRowButtonContainer.setTranslationY(scarto * -1);
                                            }

                                            // The fields start where the visible image starts
                                            // inside its container.
                                            fieldsContainer.setY(imageContainer.getY() + imageFrame.top);

                                            // The TRUE tag marks the root as revealed, so it is
                                            // made visible only once.
                                            if (rootBlock.getTag() == null) {
                                                rootBlock.setTag(Boolean.TRUE);
                                                rootBlock.setVisibility(View.VISIBLE);
                                            }
                                            fieldsContainer.setVisibility(View.VISIBLE);
                                        }
                                    }
                                };
                                // The listener returns true and is not removed, so the placement
                                // runs again before every draw of the image view.
                                imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                    @Override
                                    public boolean onPreDraw() {
                                        setupCellForLoadedImage.run();
                                        return true;
                                    }
                                });
                            }
                        }
                    }


                });
            }
            else {
                // Cached case: the bitmap is set at once and the same placement as the download
                // path runs in a pre-draw listener.
                imageView.setImageBitmap(bmp);
                imageView.invalidate();
                imageProgressIndicator.setVisibility(View.GONE);

                Runnable setupCellForCachedImage = new Runnable() {
                    @Override
                    public void run() {

                        Rect imageFrame;
                        imageFrame = Utils.ImageViewUtils.getImageFrame(imageView);
                        if(imageContainer != null && imageFrame != null) {

                            int posizione = (int)(firstRowButtonContainer.getHeight() + firstRowButtonContainer.getY());
                            if(posizione > imageFrame.height()) {
                                int scarto = posizione - imageFrame.height();
                                firstRowButtonContainer.setTranslationY(scarto * -1);
                            }

                            fieldsContainer.setY(imageContainer.getY() + imageFrame.top);

                            if (rootBlock.getTag() == null)
                                rootBlock.setTag(Boolean.TRUE);

                            fieldsContainer.setVisibility(View.VISIBLE);
                            // Unlike the download path, the root is made visible on every run, not
                            // only the first.
                            rootBlock.setVisibility(View.VISIBLE);
                        }
                    }
                };
                imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        setupCellForCachedImage.run();
                        return true;
                    }
                });
            }

            // A description that is empty or a single space is collapsed to zero height so it
            // takes no room under the title.
            if (description != null && (" ".equals(description.getText().toString()) || description.getText().toString().isEmpty())) {
                description.setHeight(0);
            }
        }
	}
	public NewsstandAdapterStatus getNewsstandAdapterStatus() {
		return mStatus;
	}
	/**
	 * Shows a confirmation naming the magazine. The first listener passed to the dialog does
	 * nothing, which ends the chain; the second shows the dialog for the next queued magazine.
	 */
	private void updateMagazine(Magazine mag) throws CallingZombieException {

		// The string resource is a format pattern that receives the magazine title.
		String message = getActivity().getString(R.string.alert_message_update_available_for_magazine);
		message = String.format(message, mag.getTitle());

        ConfirmDialogFragment newFragment = ConfirmDialogFragment.newInstance(message, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//DO NOTHING
			}
		}, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateMagazinesSerially(mMagazinesToUpdate);
			}
		});
		newFragment.show(getActivity().getFragmentManager(), "confirmDialog");
	}
	/**
	 * An update exists only when the online copy, looked up by lower-cased issue ID, has a
	 * publication date strictly after the local one; a null magazine, a missing online copy or a
	 * missing date gives false.
	 */
	public boolean magazineHasAnUpdate(Magazine magazine) {
		if (magazine != null) {
			Magazine onlineMagazine = mNewsstand.magazineWithIssueID(magazine.getIssueID().toLowerCase());
			
			if (onlineMagazine != null) {
				Date onlineDate = onlineMagazine.getPubDate();
				Date localDate = magazine.getPubDate();
				
				if (onlineDate != null && localDate != null) {
					if (onlineDate.after(localDate))
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Takes the head of the list, removes it from that same list and shows its dialog, so each
	 * confirmation moves to the next magazine and an empty or null list ends the chain.
	 */
	private void updateMagazinesSerially(List<Magazine> magazinesToUpdate) {
		try {
			if (magazinesToUpdate != null && magazinesToUpdate.size() > 0) {
				Magazine mag = magazinesToUpdate.get(0);
				
				magazinesToUpdate.remove(0);
				
				updateMagazine(mag);				
			}
		}
		catch (CallingZombieException e) {
			// An exception while showing the dialog is logged and the chain stops without moving
			// on.
			Log.d(getClass().getSimpleName(), e.getMessage());
            e.printStackTrace();
		}
		
	}
	/**
	 * Any exception from the library lookup yields an empty list, so callers never see it.
	 */
	public List<Magazine> magazineToUpdate() {
        List<Magazine> ownedMagazines = new ArrayList<>();

        try {
            // Only owned magazines are checked for a newer online date.
            ownedMagazines = mLibrary.getOwnedMagazines();
        }
        catch (Exception e){
            return ownedMagazines;
        }

        List<Magazine> magazineThatCanBeUpdated = new ArrayList<>();
        
        for (Magazine m : ownedMagazines) {
            if (magazineHasAnUpdate(m))
                magazineThatCanBeUpdated.add(m);
        }
		return magazineThatCanBeUpdated;
	}
    /**
     * Returns the owned list unfiltered, unlike magazineToUpdate, which keeps only issues with an
     * update.
     */
    public List<Magazine> magazineToCheckUpdate() {
        return mLibrary.getOwnedMagazines();
    }
	private void checkIfThereAreUpdateAvailableOnWebService() {
        List<Magazine> ownedMagazines = mLibrary.getOwnedMagazines();
		
		List<Magazine> magazineThatCanBeUpdated = new ArrayList<>();
		
		for (Magazine m : ownedMagazines) {
			if (magazineHasAnUpdate(m))
				magazineThatCanBeUpdated.add(m);
		}
		
		// Replaces the queue before starting, so the dialogs follow the new list only.
		mMagazinesToUpdate = magazineThatCanBeUpdated;
		
		updateMagazinesSerially(mMagazinesToUpdate);
	}

    @Override
    public void newsstandUpdated(Newsstand newsstand, List<Magazine> magazines, boolean error) {
        // The newsstand callback may arrive on any thread, so state changes and the adapter
        // refresh are posted to the main looper.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
           @Override
           public void run() {
               // An error puts the adapter back to NotLoaded, which makes getCount report no
               // magazine cells.
               if (error)
                   mStatus = NewsstandAdapterStatus.NewsstandAdapterStatusNotLoaded;
                else
                   mStatus = NewsstandAdapterStatus.NewsstandAdapterStatusLoaded;

               // The cell cache is cleared before the refresh so cells are rebuilt with the new
               // magazine data.
               clearCellCache();
               notifyDataSetChanged();


               if (mStatus == NewsstandAdapterStatus.NewsstandAdapterStatusLoaded) {
               }

           }
        });
    }

    @Override
    public void libraryUpdated(Library library, List<Magazine> libraryMagazines) {
        // Runs on the caller's thread, unlike newsstandUpdated, which posts to the main looper.
        this.clearCellCache();
        this.notifyDataSetChanged();
    }
	
	/**
	 * Inverse of magazineIndexForViewIndex for magazine indices: with the block at position 1,
	 * index 0 stays 0 and index 1 becomes cell 2, index 3 cell 4.
	 */
	private int getMagazineCellIndexForPosition(int position) {
		return (SHOW_SUBSCRIPTION_BLOCK && position>=SUBSCRIPTION_POSITION ? position+1 : position);
	}

	
	/**
	 * If getting the context throws, the action stays null and the chained conditional falls
	 * through to ListenerTypeBuy.
	 */
	private ListenerType getListenerType(Magazine mag) {
        MagazineAction action = null;
        try {
            action = getMagazineAction(mag, getApplicationContext());
        }
        catch (CallingZombieException e) {
            e.printStackTrace();
        }
		ListenerType result = null;
		
		result = (action == MagazineAction.TO_READ ? ListenerType.ListenerTypeRead : action == MagazineAction.TO_DOWNLOAD ? ListenerType.ListenerTypeDownload : ListenerType.ListenerTypeBuy);
		
		return result;
	}
	/**
	 * Picks a click handler that matches getMagazineAction: download, read without preview, or
	 * buy.
	 */
	protected View.OnClickListener getFirstButtonListener(Magazine mag, int cellPosition, View cell) {
		View.OnClickListener listener;
		switch (getListenerType(mag)) {
            case ListenerTypeDownload:
                listener = new DownloadListener(mag, cellPosition, cell);
                break;
            case ListenerTypeRead:
                listener = new ReadListener(mag, false);
                break;
            case ListenerTypeBuy:
                listener = new BuyListener(mag);
                break;
            default:
                listener = null;
                break;
		}
		return listener;
	}

    /**
     * Scrolls the grid to the requested issue and starts the same action as its main button, run
     * through submitWork.
     */
    @Override
    public void itemRequested(final String itemID) {
        try {
            final Activity act = getActivity();

            if (act == null)
                return;

            final GridView mIssuesGrid = (GridView)act.findViewById(R.id.issuesGrid);

            if (mIssuesGrid != null) {
                submitWork(new Runnable() {
                    @Override
                    public void run() {

                        Magazine mag = mNewsstand.magazineWithIssueID(itemID);

                        if (mag != null) {
                            // The position in the online list is converted to a grid cell index to
                            // skip the subscription block.
                            int pos = mNewsstand.getOnlineMagazines().indexOf(mag);
                            if (pos >= 0) {
                                int cellPosition = getMagazineCellIndexForPosition(pos);
                                mIssuesGrid.smoothScrollToPosition(cellPosition);
                                // Only views on screen are children of the grid, so the index is
                                // made relative to the first visible position; a cell not yet on
                                // screen gives null and no action runs.
                                View cell = mIssuesGrid.getChildAt(cellPosition - mIssuesGrid.getFirstVisiblePosition());
                                if (cell != null) {
                                    switch (getListenerType(mag)) {
                                        case ListenerTypeDownload:
                                            // Starts the download directly on the found cell using
                                            // the web service URL from Parameters.
                                            setBlockForDownload(mag, cellPosition, cell, Parameters.getPXBWSURL(cell.getContext()), null);
                                            break;
                                        case ListenerTypeRead:
                                            readMagazine(mag, QuariZaApplication.PREVIEWER_VERSION, act);
                                            break;
                                        case ListenerTypeBuy:
                                            buy(mag);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
        catch (CallingZombieException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean shouldUseDownloadingBlockCache() {
        return true;
    }

    /**
     * Purchase is delegated to the newsstand; the result comes back through issuePurchased.
     */
    private void buy(final Magazine mag) {
        mNewsstand.requestIssuePurchase(mag);
    }

    /**
     * Builds the dialog on the UI thread from the application context; pressing OK refreshes the
     * grid.
     */
    private void showPurchasedIssueAlert(final Magazine mag) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Context ctx = getApplicationContext();

                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        AlertDialog alert = builder.create();

                        alert.setCancelable(false);
                        alert.setCanceledOnTouchOutside(true);

                        alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                notifyDataSetChanged();
                            }
                        });

                        String defaultIssueTitle = ctx.getString(R.string.alert_default_issue_purchased);
                        // A magazine without a title uses the default issue name in both title and
                        // message.
                        String title = (mag.getTitle() != null ? mag.getTitle() : defaultIssueTitle)  + " " + ctx.getString(R.string.alert_title_issue_purchased);
                        String message = (mag.getTitle() != null ? mag.getTitle() : defaultIssueTitle) + " " + ctx.getString(R.string.alert_message_issue_purchased);


                        alert.setTitle(title);
                        alert.setMessage(message);

                        alert.show();
                    }
                    catch (CallingZombieException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (CallingZombieException e) {
            e.printStackTrace();
        }
    }
    /**
     * The dialog is shown only for a non-null magazine, after the cell cache is cleared and the
     * grid refreshed.
     */
    @Override
    public void issuePurchased(Newsstand newsstand, final Magazine mag) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mag != null) {
                        clearCellCache();
                        notifyDataSetChanged();
                        showPurchasedIssueAlert(mag);
                    }
                }
            });
        }
        catch (CallingZombieException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected BackgroundType getBackgroundType() {
        return BackgroundType.COLOR;
    }

    @Override
    protected BitmapDrawable getColorBitmapDrawableForShelf() {
        BitmapDrawable background = null;
        try {
            Context ctx = getApplicationContext();
            int color = AppSettingsManager.getInstance(ctx).getColorForKey("newsstand_background_color");
            int dstHeight = ctx.getResources().getDimensionPixelSize(R.dimen.issue_block_height);
            int dstWidth = Utils.Media.getDisplaySizes(getActivity()).first;
            Bitmap bitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(IssuesFragment.defaultSeparatorColor(getApplicationContext()));
            Paint paint = new Paint();
            paint.setColor(color);
            canvas.drawRect(0.0f, 0.0f, (float)dstWidth, (float)(dstHeight - 1), paint);
            background = new BitmapDrawable(ctx.getResources(), bitmap);
        }
        catch (CallingZombieException e) {
            e.printStackTrace();
        }
        return background;
    }
}
