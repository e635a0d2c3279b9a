/*
 * Shows one folder of a tree-shaped newsstand as a grid of cells. FolderFilterAdapter builds a
 * list of wrappers for the current folder node: issues, subfolders and placeholder cells. It
 * matches issues by issue id against the shared flat magazine list to record each issue's index
 * there. The outer adapter renders issues by asking the shared flat adapter for the view at that
 * index, and renders folders through FolderFilterAdapter. When a header view is set, the first
 * grid row is reserved for it. Changes flow from the shared flat adapter, to the folder adapter's
 * observer, which rebuilds the list, and then to newsAdapterDidChange.
 */
package it.quariza.treenewsstand;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import it.quariza.IssuesFragment;
import it.quariza.R;
import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.newsstand.Newsstand;
import it.quariza.newsstand.NewsstandAdapter;
import it.quariza.preferences.AppSettingsManager;
import it.quariza.security.Security;
import it.quariza.treenewsstand.entities.Tree;
import it.quariza.treenewsstand.legacy.LegacyNewsstandAdapter;
import it.quariza.treenewsstand.utils.CallingZombieException;
import it.quariza.treenewsstand.utils.CollectionUtils;
import it.quariza.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TreeNewsstandAdapter extends NewsstandAdapter {

	/**
	 * Node id of the folder this adapter shows; the error cell also checks it for the substring
	 * "ROOT_ID".
	 */
	private String folderId;
	FolderFilterAdapter folderAdapter;
	/**
	 * Built once in the constructor; the same Drawable instance is handed to every cell through
	 * getBlockBackground.
	 */
	Drawable blockBackground;
	
	/**
	 * Returns the flat adapter held by the enum singleton; it stays null until
	 * SingleNewsAdapter.setup has run, which the constructor does first.
	 */
	private NewsstandAdapter getFlatAdapter() {
		return SingleNewsAdapter.SHAREDINSTANCE.getAdapter();
	}
	
	/**
	 * The order matters: setup must create the shared adapter before FolderFilterAdapter is built,
	 * because its constructor calls isLoaded, which dereferences that adapter. Each call also
	 * points the singleton's weak activity reference at this activity.
	 */
	public TreeNewsstandAdapter(Activity act, ActionBar bar, BackStage backStage, NavigationDelegate navigationDelegate, String folderId) {
		super(act, bar);
		this.folderId = folderId;
		SingleNewsAdapter.SHAREDINSTANCE.setup(act, bar);
		this.folderAdapter = new FolderFilterAdapter(act, backStage, navigationDelegate, folderId);

		// The shared adapter outlives this one, so this registration keeps folderAdapter reachable
		// until unregisterFromSharedAdapter removes the same observer instance.
		SingleNewsAdapter.SHAREDINSTANCE.getAdapter().registerDataSetObserver(this.folderAdapter.getDataSetObserver());

	    final TreeNewsstandAdapter treeAdapter = this;
	    // Rebuilds of the folder list are forwarded to newsAdapterDidChange, which does nothing
	    // here and is meant to be overridden.
	    this.folderAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				treeAdapter.newsAdapterDidChange();
			}
	    });
	    this.blockBackground = createBlockBackground(act);
	}

	public boolean isEmptyContent() {
		return folderAdapter.isEmptyContent();
	}

	/** Takes the folder contents off the shared flat adapter, once the page showing them is destroyed. */
	public void unregisterFromSharedAdapter() {
		SingleNewsAdapter.SHAREDINSTANCE.getAdapter().unregisterDataSetObserver(this.folderAdapter.getDataSetObserver());
	}
	
	/**
	 * Notifying this adapter also rebuilds the folder list. An override of newsAdapterDidChange
	 * that called notifyDataSetChanged would therefore re-enter this method without end.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		this.folderAdapter.dataDidChange();
	}

	/**
	 * Cell model for the grid. Item carries a tree node and its index in the flat magazine list,
	 * and Folder is an Item for folder nodes. The three placeholders carry no data. Because Folder
	 * extends Item, every instanceof chain must test Folder first.
	 */
	public static abstract class LegacyWrapper {
		/**
		 * Marks an item with no index in the flat list; getView(Item) returns null for it, and the
		 * dispatcher then shows a blank View.
		 */
		public static final int POSITION_NONE = -1;

		public static class Item extends LegacyWrapper {
			/**
			 * Index in the list returned by getOnlineMagazines, stamped by getFolderContents after
			 * creation.
			 */
			int legacyPosition;
			Tree<TreeNewsstand.FileDesc> treeNode; 

			/**
			 * Defaults legacyPosition to 0, not POSITION_NONE, so every Folder starts at 0.
			 */
			public Item(Tree<TreeNewsstand.FileDesc> treeNode) {
				this(treeNode, 0);
			} 
			
			public Item(Tree<TreeNewsstand.FileDesc> treeNode, int legacyPosition) {
				this.legacyPosition = legacyPosition;
				this.treeNode = treeNode;
			}
			
			public boolean isFolder() {
				return treeNode.getContent().isFolderDesc();
			}
		}
		
		public static class Folder extends Item {
			public Folder(Tree<TreeNewsstand.FileDesc> treeNode) {
				super(treeNode);
			}
		}
		
		public static class EmptyPlaceHolder extends LegacyWrapper {}
		public static class SubscriptionPlaceHolder extends LegacyWrapper {}
		public static class ErrorStatusPlaceHolder extends LegacyWrapper{}
		
		public static class LegacyWrapperFactory {
			/**
			 * Gives issue items POSITION_NONE; getFolderContents overwrites it only for issues
			 * found in the flat list, or for all items when that list is empty.
			 */
			private static Item create(Tree<TreeNewsstand.FileDesc> treeNode) {
				return create(treeNode, POSITION_NONE);
			}
			
			/**
			 * Folder nodes go through the Folder constructor, so the passed legacyPosition is
			 * ignored for them.
			 */
			public static Item create(Tree<TreeNewsstand.FileDesc> treeNode, int legacyPosition) {
				boolean isFolder = treeNode.getContent().isFolderDesc();
				Item newItem;

				if (isFolder) {
					newItem = new Folder(treeNode);
				} else {
					newItem = new Item(treeNode, legacyPosition);
				}
				return newItem;
			}
			
			public static EmptyPlaceHolder createEmptyPlaceHolder() {
				return new EmptyPlaceHolder();
			}
			
			public static SubscriptionPlaceHolder createSubscriptionPlaceHolder() {
				return new SubscriptionPlaceHolder();
			}
			
			public static LegacyWrapper createErrorStatusPlaceHolder(){
				return new ErrorStatusPlaceHolder();
			}
		}
	}
	
	// This filtered List is obtained making an intersection between the adapter Legacy
	// And the current folder 
	public static class FolderFilterAdapter extends BaseAdapter {
		/**
		 * A recycled convertView whose tag, as a string, differs from this value is discarded in
		 * getView and a folderblock layout is inflated instead.
		 */
		public static String FOLDER_CELLVIEW_TAG = "FOLDER_CELLVIEW";
		private String currentFolderId;
		private WeakReference<Context> contextRef;
		private WeakReference<BackStage> backStageRef;
		private WeakReference<NavigationDelegate> navigationDelegateRef;
		/**
		 * Cached lookup of currentFolderId in the back stage tree; dataDidChange clears it so a
		 * rebuilt tree is searched again.
		 */
		private Tree<TreeNewsstand.FileDesc> currentFolder;
		/**
		 * Backing list for getCount and getItem; it stays empty until the shared newsstand has
		 * loaded.
		 */
		private List<LegacyWrapper> folderContents = new ArrayList<LegacyWrapper>();
		private DataSetObserver dataSetObserver;
		private List<?> itemList;
		/**
		 * Set by setupAdapterContents: true when the folder yielded no visible children and only
		 * placeholders are shown.
		 */
		public boolean emptyContent = false;

		
		/**
		 * Contents are built here only if the shared newsstand is already loaded; otherwise the
		 * list stays empty until the shared adapter notifies the observer and dataDidChange runs.
		 */
		public FolderFilterAdapter(Context context, BackStage backStage, NavigationDelegate navigationDelegate, String folderId) {
			this.contextRef = new WeakReference<Context>(context);
			this.backStageRef = new WeakReference<BackStage>(backStage);
			this.navigationDelegateRef = new WeakReference<NavigationDelegate>(navigationDelegate);
			this.currentFolderId = folderId;
			
			if (SingleNewsAdapter.SHAREDINSTANCE.isLoaded()) {
				setupAdapterContents();
			}
		}
		
		public boolean isEmptyContent(){
			return this.emptyContent;
		}
		
		/**
		 * Creates the observer lazily under a lock, so registering and unregistering receive the
		 * same instance; with a new instance each time, unregisterDataSetObserver would not find
		 * the registered one.
		 */
		public DataSetObserver getDataSetObserver() {
			synchronized(this) {
				if (dataSetObserver == null) {
					final FolderFilterAdapter adapter = this;
					this.dataSetObserver = new DataSetObserver() {
						
						@Override
						public void onChanged() {
							adapter.dataDidChange();
						}
					};
				}
			}
			return dataSetObserver;
		}

		private BackStage getBackstage() throws CallingZombieException {
			if(backStageRef.get() == null)
				throw new CallingZombieException("getBackstage");
			else
				return backStageRef.get();
		}

		private Context getContext() throws CallingZombieException{
			if(contextRef.get() == null){
				throw new CallingZombieException("getContext");
			} else {
				return contextRef.get();
			}
		}
		
		private NavigationDelegate getNavigationDelegate() throws CallingZombieException{
			if(navigationDelegateRef.get() == null){
				throw new CallingZombieException("getNavigationDelegate");
			} else {
				return navigationDelegateRef.get();
			}
		}
		
		/**
		 * Returns null if the back stage is gone or the id is not in the tree; a null result is
		 * not cached, so the next call searches again.
		 */
		private Tree<TreeNewsstand.FileDesc> getCurrentFolder() {
			if(currentFolder == null) {
				try {
					currentFolder = getBackstage().getTreeModel().getTree().findNodeById(currentFolderId);
				} catch (CallingZombieException e) {
					Log.d(getClass().getSimpleName(), e.getMessage());
					e.printStackTrace();
				}
			}
			return currentFolder;
		}
		
		/**
		 * Keeps only children the credentials allow. It keys them in a LinkedHashMap, so folder
		 * order is preserved and a duplicate key keeps its first slot but takes the later item. It
		 * then walks the flat magazine list, stamping each matching item with its index. Example:
		 * magazines [A, B, C] and folder children C, A give C position 2 and A position 0, and the
		 * result stays in the order C, A.
		 */
		private List<LegacyWrapper> getFolderContents() {		
			List<LegacyWrapper> folderContents = new ArrayList<LegacyWrapper>();
			try {
				final Security.Credentials credentials = getBackstage().getTreeModel().getCredentials();

				Tree<TreeNewsstand.FileDesc> folder = getCurrentFolder();
				// A missing folder yields an empty list, which makes setupAdapterContents show the
				// error placeholder.
				if (folder == null) return folderContents;
				
				List<Tree<TreeNewsstand.FileDesc>> folderChildren = folder.getChildren();

				CollectionUtils.Predicate<Tree<TreeNewsstand.FileDesc>> isAllowed = new CollectionUtils.Predicate<Tree<TreeNewsstand.FileDesc>>() {
									
					@Override
					public boolean apply(Tree<TreeNewsstand.FileDesc> node) {
						return node.getContent().isAllowed(credentials);
					}					
				};
				
				List<Tree<TreeNewsstand.FileDesc>> allowedChildren = new ArrayList<Tree<TreeNewsstand.FileDesc>>(CollectionUtils.filter(folderChildren, isAllowed));
				
				CollectionUtils.Eval<Tree<TreeNewsstand.FileDesc>, String> getIssueId = new CollectionUtils.Eval<Tree<TreeNewsstand.FileDesc>, String>() {
					@Override
					public String apply(Tree<TreeNewsstand.FileDesc> t) {
						return t.getContent().getIssueId();
					}				
				};
				CollectionUtils.filter(folder.getChildren(), getIssueId);
				
				Map<String, LegacyWrapper.Item> folderKeyMap = new LinkedHashMap<String, LegacyWrapper.Item>();

				for (Tree<TreeNewsstand.FileDesc> node : allowedChildren) {
					LegacyWrapper.Item item = LegacyWrapper.LegacyWrapperFactory.create(node);
					// Issues are keyed by issue id, folders by node id
					if (!node.getContent().isFolderDesc())
						folderKeyMap.put(node.getContent().getIssueId(), item);
					else
						folderKeyMap.put(node.getNodeId(), item);
				}

				
                List<Magazine> allMagazines = SingleNewsAdapter.SHAREDINSTANCE.getNewsstand().getOnlineMagazines();
                if (!allMagazines.isEmpty()) {
					int legacyPosition = 0;
					for (Magazine magazine : allMagazines) {
						// If the flat list holds the same issue id twice, the later index wins.
						if (folderKeyMap.containsKey(magazine.getIssueID())) {
							LegacyWrapper.Item item = folderKeyMap.get(magazine.getIssueID());
							item.legacyPosition = legacyPosition;
						} else {
							// Fires for every magazine of the whole newsstand that is not in this
							// folder, not only for errors.
							Log.d(this.getClass().getSimpleName(), "Item not found in Shared Newsstand");
						}
						legacyPosition++;
					}
                } else {
                	// With no online magazines, items are numbered 0, 1, 2… in folder order, so
                	// they still pass the POSITION_NONE check.
                	int index = 0;

					for (LegacyWrapper.Item item : folderKeyMap.values()) {
						item.legacyPosition = index++;
					}
                }
				
				folderContents = new ArrayList<LegacyWrapper>(folderKeyMap.values());
			} catch (CallingZombieException e) {
				Log.d(this.getClass().getSimpleName(), e.getMessage());
				e.printStackTrace();
			}

			return folderContents;
		}

		/**
		 * For an empty folder, shows the error placeholder, plus an empty cell when there is more
		 * than one column. Otherwise it may insert the subscription cell and then adds at most one
		 * empty cell when the last row is short. Example: two columns and three items gives 3 % 2
		 * = 1, so one pad makes 4. With three columns and four items, one pad gives 5 and the row
		 * stays short.
		 */
		private void setupAdapterContents() {
			
			try {
				itemList = SingleNewsAdapter.SHAREDINSTANCE.getNewsstand().getOnlineMagazines();
				folderContents = getFolderContents();
				
				if (folderContents.isEmpty()) {
					if(getNumColumns(getContext()) > 1){
						folderContents.add(LegacyWrapper.LegacyWrapperFactory.createErrorStatusPlaceHolder());
						folderContents.add(LegacyWrapper.LegacyWrapperFactory.createEmptyPlaceHolder());
					} else {
						folderContents.add(LegacyWrapper.LegacyWrapperFactory.createErrorStatusPlaceHolder());
					}
					
					this.emptyContent = true;
					
				} else {
					
					this.emptyContent = false;
					
					// getCurrentFolder is non-null here, because a non-empty list could only come
					// from a found folder.
					if (getCurrentFolder().isRoot() && hasEdicolaLogo()) {
						// Inserted at index 1 with two columns and at index 0 otherwise, before
						// padding is computed, so it counts toward the row fill.
						folderContents.add(getSubscriptionPosition(getContext()), LegacyWrapper.LegacyWrapperFactory.createSubscriptionPlaceHolder());
					}
					
					if (folderContents.size() % getNumColumns(getContext()) > 0) {
						folderContents.add(LegacyWrapper.LegacyWrapperFactory.createEmptyPlaceHolder());
					}
				}
				
			} catch (CallingZombieException e) {
				Log.d(this.getClass().getSimpleName(), e.getMessage());
				e.printStackTrace();
			}
		}

		/**
		 * True only when the "edicola_logo" preference is a String naming an asset that can be
		 * opened; the stream is closed at once, serving only as an existence check.
		 */
		private boolean hasEdicolaLogo() {
			boolean hasLogo = false;
			try {
				Object filenameObj = AppSettingsManager.getInstance(getContext()).getPreferenceForKey("edicola_logo");

				if (filenameObj != null && filenameObj instanceof String) {
					AssetManager assetManager = getContext().getAssets();
	
				    try {
				        InputStream istr = assetManager.open((String) filenameObj);
				        istr.close();
				        hasLogo = true;
	
				    } catch (IOException e) {}
				}
			} catch (CallingZombieException e) {
				Log.d(this.getClass().getSimpleName(), e.getMessage());
				e.printStackTrace();
			}
		    return hasLogo;
		}

		/**
		 * Clearing the cache first makes the rebuild look the folder up again in a tree that may
		 * have been replaced.
		 */
		public void dataDidChange() {
			currentFolder = null;
			setupAdapterContents();
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return folderContents.size();
		}

		@Override
		public LegacyWrapper getItem(int position) {
			return folderContents.get(position);
		}

		/**
		 * Items and folders get the hash of their node id; every placeholder gets 0.
		 */
		@Override
		public long getItemId(int position) {
			LegacyWrapper wrapper = getItem(position);
			
			long id = 0;
			
			if (wrapper instanceof LegacyWrapper.Item) {
				LegacyWrapper.Item item = (LegacyWrapper.Item) wrapper;
				id = item.treeNode.getNodeId().hashCode();
			}
			
			return id;
		}

		/**
		 * Only folder cells are built here; setupView casts the item to Folder, and the outer
		 * adapter routes only Folder wrappers to this method.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			     
			if(convertView!=null ) {
			      String cachedViewTag = String.valueOf(convertView.getTag());
			      if(!FolderFilterAdapter.FOLDER_CELLVIEW_TAG.equals(cachedViewTag)) {
			        convertView = null;
			      }
			}
			
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(R.layout.folderblock, parent, false);
			}
			
			setupView(convertView, position);
			return convertView;
		}
		
		/**
		 * The title stays hidden until the first pre-draw after the icon is set, so text does not
		 * appear before the image. The icon comes from the web services bitmap cache if present.
		 * Otherwise Picasso loads it at 300×300 centerInside, with the folder drawable on error,
		 * and an empty URL uses the folder drawable directly. The cast to Folder is outside the
		 * try, so a wrong type throws to the caller.
		 */
		public void setupView(View v, int position) {
			Context context = v.getContext();
			
			LegacyWrapper.Folder folder = (LegacyWrapper.Folder) this.getItem(position);
			final Tree<TreeNewsstand.FileDesc> treeNode = folder.treeNode;
			TreeNewsstand.FileDesc fileDesc = treeNode.getContent();

			try {
				final TextView titleTextView = (TextView) v.findViewById(R.id.titleTextView);
				
				// Turns the two-character sequence backslash-n in the name into a real line break.
				titleTextView.setText(fileDesc.getName().replace("\\n", "\n"));

				int txtcolor = AppSettingsManager.getInstance(context).getColorForKey("newsstand_issue_title_color");
				titleTextView.setTextColor(txtcolor);

				final ImageButton folderButton = (ImageButton) v.findViewById(R.id.folderButton);
				// A recycled view would otherwise keep showing the previous folder's icon until
				// the new one loads.
				folderButton.setImageBitmap(null);

				titleTextView.setVisibility(View.INVISIBLE);

				String folderIconUrl = fileDesc.getIcon();
				Bitmap cachedBitmap = Shared.getWebServices(context).getCachedBitmap(folderIconUrl);
				if (cachedBitmap != null) {
					folderButton.setImageBitmap(cachedBitmap);
					// prevent the text from being displayed before the image. layout hack
					folderButton.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							// The listener removes itself, so it runs once per binding even though
							// views are reused.
							folderButton.getViewTreeObserver().removeOnPreDrawListener(this);
							titleTextView.setVisibility(View.VISIBLE);
							return true;
						}
					});
				} else {
					
					if(!TextUtils.isEmpty(folderIconUrl))
						Picasso.with(context).load(Uri.parse(folderIconUrl)).resize(300, 300).centerInside().into(folderButton, new Callback() {
							@Override
							public void onSuccess() {}

							@Override
							public void onError() {
								folderButton.setImageResource(R.drawable.folder);
							}
						});
					else
						folderButton.setImageResource(R.drawable.folder);
					
					folderButton.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							folderButton.getViewTreeObserver().removeOnPreDrawListener(this);
							titleTextView.setVisibility(View.VISIBLE);
							return true;
						}
					});
				}
				
				// The node is captured per binding, so a reused view navigates to the folder it
				// currently shows.
				folderButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							final String folderId = treeNode.getNodeId();
							
							try {
								getNavigationDelegate().onFolderSelected(folderId);
							} catch (CallingZombieException e) {
								Log.d(this.getClass().getSimpleName(), e.getMessage());
								e.printStackTrace();
							}
	
				}});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Returns false when the back stage has been collected.
		 */
		public boolean isAuthenticated(){
			boolean isAuthenticated =  false;
			
			try {
				isAuthenticated = getBackstage().getTreeModel().getCredentials().isAuthenticated();
			} catch (CallingZombieException e) {
				Log.d(this.getClass().getSimpleName(), e.getMessage());
				e.printStackTrace();
			}
			return isAuthenticated;
		}
		
	}
	
	/**
	 * Enum singleton holding one flat adapter for the whole process. setup creates it only on the
	 * first call; later calls just replace the activity reference, so the flat adapter keeps the
	 * first activity and action bar. setup must run before isLoaded or getNewsstand, which
	 * dereference its fields.
	 */
	public enum SingleNewsAdapter
	{
		SHAREDINSTANCE;
		private NewsstandAdapter adapter;
		private WeakReference<Activity> activityRef;
		
		private Activity getActivity() throws CallingZombieException{
			if (activityRef.get() == null)
				throw new CallingZombieException("getActivity");
			else
				return activityRef.get();
		}
		
		public NewsstandAdapter getAdapter() {
				return adapter;
		}
		
		public NewsstandAdapter setup(Activity act, ActionBar bar) {
			this.activityRef = new WeakReference<Activity>(act);
			if (adapter == null) {
				adapter = new LegacyNewsstandAdapter(act, bar);
			}
			return this.adapter;
		}
		
		/**
		 * Throws CallingZombieException once the last activity passed to setup has been collected.
		 */
		public Newsstand getNewsstand() throws CallingZombieException {
			return Shared.getNewsstand(getActivity());
		}
		
		public boolean isLoaded() {
			return adapter.getNewsstandAdapterStatus() == NewsstandAdapter.NewsstandAdapterStatus.NewsstandAdapterStatusLoaded;
		}
	}

    protected void newsAdapterDidChange() {
    }
    
    /**
     * Header-row positions (fewer than numColumns) share type 3 with empty cells; later positions
     * are shifted down by numColumns before lookup. Types are 0 issue, 1 folder, 2 subscription, 3
     * empty or header, 4 error, and must stay below getViewTypeCount.
     */
    @Override
    public int getItemViewType(int pos) {
    	int delta = 0;
    	
    	if ((mHeaderView != null) && (pos < getNumColumns(mHeaderView.getContext()))) {
    		return 3;
    	} 
    	
    	if (mHeaderView != null) {
    		delta = getNumColumns(mHeaderView.getContext());
    	}
    	
    	LegacyWrapper wrapper = getItem(pos - delta);
    	int itemType;
    	
    	if (wrapper instanceof LegacyWrapper.Folder) {
    		itemType = 1;
    	} else if (wrapper instanceof LegacyWrapper.Item) {
    		itemType = 0;
    	} else if (wrapper instanceof LegacyWrapper.SubscriptionPlaceHolder) {
    		itemType = 2;
    	} else if (wrapper instanceof LegacyWrapper.EmptyPlaceHolder) {
    		itemType = 3;
    	} else if (wrapper instanceof LegacyWrapper.ErrorStatusPlaceHolder) {
    		itemType = 4;
    	} else {
    		itemType = 0;
    	}

    	return itemType;
    }
    
    @Override
    public int getViewTypeCount() {
    	return 5;
    }

	/**
	 * The header row is added only when there is content. Example: two columns, five folder cells
	 * and a header give 7.
	 */
	@Override
	public int getCount() {
		int count = folderAdapter.getCount();
		
		if (count > 0 && mHeaderView != null)
			count += getNumColumns(mHeaderView.getContext());
		
		return count;
	}
	
	@Override
	public LegacyWrapper getItem(int position)  {
		return folderAdapter.getItem(position);
	}

	/**
	 * Header-row cells report id 0; other positions are shifted past the header row before
	 * delegating.
	 */
	@Override
	public long getItemId(int position) {
		int delta = 0;
		
		if (mHeaderView != null) {
			if (position < getNumColumns(mHeaderView.getContext())) {
				return 0;
			} else {
				delta = getNumColumns(mHeaderView.getContext());
			}
		}
		
		return folderAdapter.getItemId(position - delta);
	}
    
	/**
	 * Position 0 is the header itself; the other header-row cells are invisible spacers with the
	 * header's height, so the row keeps its full height. numColumns is read from the parent's
	 * context here and from the header's in getCount, but both read the same resource.
	 */
	@Override
    public View getView(int pos, View convertView, ViewGroup parent) {
    	if ( (pos < getNumColumns(parent.getContext())) && mHeaderView != null)  {
    		if (pos == 0) {
    			mHeaderView.setParentView(parent);
    			convertView = mHeaderView;
    		} else {
    			convertView = new View(parent.getContext());
    			convertView.setVisibility(View.INVISIBLE);
    			convertView.setMinimumHeight(mHeaderView.getHeight());
    		}
			
    	} else  {
    		// The header is a single shared view, so it must never be rebound as a regular cell.
    		if (convertView == mHeaderView) convertView = null;
    		
    		int newPos = pos;
    		if (mHeaderView != null) {
    			newPos = pos - (getNumColumns(mHeaderView.getContext()));
    		}
    		
    		LegacyWrapper wrapper = getItem(newPos);
			boolean isAuth = folderAdapter.isAuthenticated();
    		convertView = getView(wrapper, newPos, convertView, parent, isAuth);
    	}
    	
    	return convertView;
	}
	
	/**
	 * Dispatches on the wrapper's type, testing Folder before Item because Folder extends Item. A
	 * null result, as for an item without a flat position, becomes an empty View.
	 */
	private View getView(LegacyWrapper wrapper, int position, View convertView, ViewGroup parent, boolean isAuth) { 
    	View v = null;
    	
    	if (wrapper instanceof LegacyWrapper.ErrorStatusPlaceHolder) {
			v = getView((LegacyWrapper.ErrorStatusPlaceHolder) wrapper, position, convertView, parent, isAuth);
		} else if (wrapper instanceof LegacyWrapper.Folder) {
    		v = getView((LegacyWrapper.Folder) wrapper, position, convertView, parent);
    	} else if (wrapper instanceof LegacyWrapper.EmptyPlaceHolder) {
    		v = getView((LegacyWrapper.EmptyPlaceHolder) wrapper, position, convertView, parent);
    	} else if (wrapper instanceof LegacyWrapper.SubscriptionPlaceHolder) {
    		v = getView((LegacyWrapper.SubscriptionPlaceHolder) wrapper, position, convertView, parent);
    	} else if (wrapper instanceof LegacyWrapper.Item) {
    		v = getView((LegacyWrapper.Item) wrapper, position, convertView, parent);
    	}
    	
    	if (v == null) {
    		v = new View(parent.getContext());
    	}

        return v;
	}
	
	/**
	 * Indexes at or after the subscription slot are moved up by one before asking the flat
	 * adapter. Example: with two columns the slot is 1, so legacy 0 stays 0, 1 becomes 2 and 2
	 * becomes 3.
	 */
	private View getView(LegacyWrapper.Item item, int position, View convertView, ViewGroup parent) {
    	View nodeView = null;
    	
    	if (item.legacyPosition == LegacyWrapper.POSITION_NONE) {
    		nodeView = null;
    	} else {
    		int legacyPosition = item.legacyPosition;
    		if (legacyPosition >= getSubscriptionPosition(parent.getContext())) {
    			legacyPosition++;
    		}
    		
    		nodeView = getFlatAdapter().getView(legacyPosition, convertView, parent);
    		applyBackground(nodeView, getBlockBackground());
    		
    		RelativeLayout layout = (RelativeLayout) nodeView.findViewById(R.id.issueblock_root);
    		View containerLayout = nodeView.findViewById(R.id.fieldsLinearContainer);
    	}
    	
    	return nodeView;
	}
	
	private View getView(LegacyWrapper.Folder folder, int position, View convertView, ViewGroup parent) {
    	View folderView = folderAdapter.getView(position, convertView, parent);
    	applyBackground(folderView, getBlockBackground());
    	return folderView;
	}
	
	/**
	 * The message is the normal one when "private_area_enabled" is absent or false; otherwise it
	 * depends on whether the credentials are authenticated. fromRoot is true when the folder id
	 * contains "ROOT_ID".
	 */
	private View getView(LegacyWrapper.ErrorStatusPlaceHolder error, int position, View convertView, ViewGroup parent, boolean isAuth) {
		
		boolean fromRoot = folderId.contains("ROOT_ID");
		Boolean area_privata_abilitata = (Boolean) AppSettingsManager.getInstance(parent.getContext()).getPreferenceForKey("private_area_enabled");
		
		//If area privata is enabled the message depends on isAuth
		//If area privata is NOT enabled the message should always be normal
		boolean normalMessage = isAuth;
		
		if(area_privata_abilitata==null || area_privata_abilitata.equals(false)) normalMessage = true;
		
		View v = getNoMagazinesCell(parent, fromRoot, normalMessage);
		applyBackground(v, getBlockBackground());
		return v;
	}

	private View getView(LegacyWrapper.EmptyPlaceHolder empty, int position, View convertView, ViewGroup parent) {
    	return getEmptyCell(parent);
	}
	
	/**
	 * Inflates an issue block and hides every direct child with INVISIBLE, which keeps their
	 * layout space, so the blank cell matches an issue cell's size.
	 */
	@Override
	protected View buildEmptyCell(ViewGroup parent) {
		View retVal;
		RelativeLayout root;
		
		// Issue block layout with every child hidden
		retVal = LayoutInflater.from(parent.getContext()).inflate(R.layout.issueblock, parent, false);
		root = (RelativeLayout)retVal.findViewById(R.id.issueblock_root);
		int childcount = root.getChildCount();
		for(int i = 0; i<childcount ; i++) {
			root.getChildAt(i).setVisibility(View.INVISIBLE);
		}
		applyBackground(retVal, getBlockBackground());
		return retVal;
	}
	
	/**
	 * Inflates a new view on every call, ignoring convertView; the logo is set only when the
	 * "edicola_logo" preference is a String.
	 */
	private View getView(LegacyWrapper.SubscriptionPlaceHolder subscription, int position, View convertView, ViewGroup parent) {
		
		View subscriptionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscriptionblock, parent, false);
		Object filenameObj = AppSettingsManager.getInstance(parent.getContext()).getPreferenceForKey("edicola_logo");
		if (filenameObj != null && filenameObj instanceof String) {
		
			Bitmap bmp = Utils.Media.getBitmapFromAsset(parent.getContext(), (String) filenameObj);
			ImageView im = (ImageView) subscriptionView.findViewById(R.id.logoBigNewsstandImageView);
			im.setImageBitmap(bmp);
		}
		applyBackground(subscriptionView, getBlockBackground());
		return subscriptionView;
	}

	@Override
	protected BitmapDrawable getColorBitmapDrawableForShelf() {
		return null;
	}

	
    	/**
    	 * Recolours the block_background layer list: the fill layer takes the newsstand background
    	 * colour and the separator layer takes the default separator colour. The casts require
    	 * that resource to be a LayerDrawable whose layers with these ids are GradientDrawables.
    	 */
    	private Drawable createBlockBackground(Context ctx) {
			LayerDrawable blockDrawable = (LayerDrawable)ctx.getResources().getDrawable(R.drawable.block_background);
			int bgColor = AppSettingsManager.getInstance(ctx).getColorForKey("newsstand_background_color");
	        int separatorColor = IssuesFragment.defaultSeparatorColor(ctx);
	        
			GradientDrawable bgLayer = (GradientDrawable) blockDrawable.findDrawableByLayerId(R.id.blockBackgroundFill);
			bgLayer.setColor(bgColor);
			GradientDrawable separatorLayer = (GradientDrawable) blockDrawable.findDrawableByLayerId(R.id.blockBackgroundSeparator);
			separatorLayer.setColor(separatorColor);
			
			return blockDrawable;
    	}

	public Drawable getBlockBackground() {
		return blockBackground;
	}


	/**
	 * Read from a resource, so it can change with the device configuration.
	 */
	protected static int getNumColumns(Context ctx) {
		return ctx.getResources().getInteger(R.integer.number_of_columns);
	}

	/**
	 * Index of the subscription cell: 1 with two columns, 0 otherwise.
	 */
	protected static int getSubscriptionPosition(Context ctx) {
		int subscriptionPosition = 0;
		
		switch(getNumColumns(ctx)) {
			case 1 : 
				subscriptionPosition = 0;
				break;
			case 2 : 
				subscriptionPosition = 1;
				break;
			default : subscriptionPosition = 0;
				break;
		}
		
		return subscriptionPosition;
	}
	
	/**
	 * Returns -1 with one column, 0 with two, and 0 otherwise.
	 */
	protected static int getSubscriptionLeftPosition(Context ctx) {
		int subscriptionPosition = 0;
		
		switch(getNumColumns(ctx)) {
			case 1 : 
				subscriptionPosition = -1;
				break;
			case 2 : 
				subscriptionPosition = 0;
				break;
			default : subscriptionPosition = 0;
				break;
		}
		
		return subscriptionPosition;
	}
	
	/**
	 * Returns -1 with one column, 1 with two, and 0 otherwise.
	 */
	protected static int getSubscriptionRightPosition(Context ctx) {
		int subscriptionPosition = 0;
		
		switch(getNumColumns(ctx)) {
			case 1 : 
				subscriptionPosition = -1;
				break;
			case 2 : 
				subscriptionPosition = 1;
				break;
			default : subscriptionPosition = 0;
				break;
		}
		
		return subscriptionPosition;
	}

	/**
	 * setBackgroundDrawable exists on every API level, unlike setBackground, which needs API 16.
	 */
	@SuppressLint("NewApi")
	public static void applyBackground(View v, Drawable d) {
	      v.setBackgroundDrawable(d);
	} 

}
