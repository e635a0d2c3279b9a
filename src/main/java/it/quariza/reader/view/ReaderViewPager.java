/*
 * Shows the reader's pages from a ReaderPagerAdapter and decides when each page gains or loses
 * focus as the user swipes. Touch handling is turned off by the "disable_reader_scrolling"
 * preference, and is also gated by whichever receiver ObjectTouchEventsManager recorded for the
 * last tap. The page-change listener drives the flow: a drag unfocuses the current page, a
 * selection resets zoom and posts setDisplayedViewIndex to update the adapter and the delegate,
 * and idle refocuses the page, sends analytics and may restart its objects. Each constructor runs
 * getBestAspect, which goes through getPageSourceDelegate, so the view can be built only in a
 * Context that implements PageSource.
 */
package it.quariza.reader.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import it.quariza.R;
import it.quariza.objects.ObjectTouchEventsManager;
import it.quariza.pages.PageElement;
import it.quariza.preferences.AppSettingsManager;
import it.quariza.reader.activity.PageSource;
import it.quariza.reader.adapter.ReaderPagerAdapter;
import it.quariza.utils.DLog;

import java.util.List;

public class ReaderViewPager extends ViewPager
{
	private static final String  TAG               = "ReaderViewPager";

	/**
	 * Fixed ratio stored in BEST_ASPECT when the "optimized_for" preference equals "apple",
	 * ignoring case.
	 */
	private static final float   APPLE_ASPECT      = 0.75f;

	/**
	 * Negative sentinel stored in BEST_ASPECT in place of a height/width ratio.
	 */
	private static final float   AUTO_FIT          = -1;

	public static final int     INVALIDATED_STOPPED_PAGE = -1;

	/**
	 * Static and shared by all instances; each construction overwrites it, and it stays null if no
	 * branch of getBestAspect ever assigns it.
	 */
	public static Float          BEST_ASPECT;
	
	/**
	 * Overwritten from the "max_zoom" preference only on the single-page path of getBestAspect; a
	 * stored value that is not a Float makes that cast throw ClassCastException.
	 */
	public static Float          MAX_ZOOM          = (float) 0.0;
	
	/**
	 * Page-change and drawing callbacks, sent by onMoveToChild and triggerDelegate and skipped
	 * while no delegate is set.
	 */
	public interface ReaderPagerViewDelegate
	{
		void onPageChanged( int pageNumber );
		void onPageDidFinishDrawingPatch( PageView pageView );
		void onPageDidFinishDrawingEntire( PageView pageView );
	}

	private ReaderPagerViewDelegate 
		mDelegate;

	private final int           mPreviousStopped;

	private final boolean 		mUserInteracting;

	/**
	 * Set only in the constructors; when true, onTouchEvent, onInterceptTouchEvent and canScroll
	 * all return false, so the pager neither swipes nor scrolls children.
	 */
	private boolean				disable_touch	= false;

	/**
	 * Adapter index recorded at the last SCROLL_STATE_IDLE, compared with draggingPageNumber to
	 * decide whether objects restart.
	 */
	private int     			last_idle   	= -1;

	private final int           last_obj_page   = -1;

	private int draggingPageNumber = -1; // indica l'indice di pagina corrente sulla quale viene trascinato il feed

	/**
	 * Index last accepted by setDisplayedViewIndex; that page is told to lose focus on the next
	 * change.
	 */
	private int LAST_PAGE=-1;

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		return disable_touch ? false : super.onTouchEvent( event );
	}

	/**
	 * After a tap on an interactive object, the pager may intercept only if that object lets the
	 * gesture pass; otherwise ViewPager decides.
	 */
	@Override
	public boolean onInterceptTouchEvent( MotionEvent ev )
	{
		boolean result = false;

		if ( !disable_touch )
		{
			try
			{
				if ( ObjectTouchEventsManager.getInstance().getLastTapReceiverType() == ObjectTouchEventsManager.TapEventReceiverType.OBJECTEVENTSBUTTON )
				{
					// Se sto toccando un oggetto interattivo valuto se intercettare o meno l'evento
					if ( ObjectTouchEventsManager.getInstance().getObjectTappedCanPass() )
							result = super.onInterceptTouchEvent( ev );
					// se non è un oggetto interattivo lascio decidere
				} else
					result = super.onInterceptTouchEvent( ev );
			} catch ( IllegalArgumentException ex )
			{
				// An IllegalArgumentException from the superclass is logged, and the event is left
				// unintercepted because result is still false.
				DLog.d( TAG, ex.getMessage() );
			}
		}
		return result;
	}

	@Override
	protected boolean canScroll( View v, boolean checkV, int dx, int x, int y )
	{
		return disable_touch ? false : super.canScroll( v, checkV, dx, x, y );
	}

	public ReaderViewPager(Context context, AttributeSet attrs)
	{
		super( context, attrs );
		mPreviousStopped = INVALIDATED_STOPPED_PAGE;
		mUserInteracting = false;

		Object criteria = null;
		criteria = AppSettingsManager.getInstance( getContext() ).getPreferenceForKey( "disable_reader_scrolling" );

		// Only a stored Boolean true disables touch; a missing value or one of another type leaves
		// it enabled.
		if ( criteria != null && criteria instanceof Boolean && (Boolean) criteria )
		{
			this.disable_touch = true;
		}
		
		generateLayoutParams( attrs );
		getBestAspect();
		setListener();
	}

	/**
	 * Same setup as the attribute constructor, without the layout-parameter step.
	 */
	public ReaderViewPager(Context context)
	{
		super( context );
		mPreviousStopped = INVALIDATED_STOPPED_PAGE;
		mUserInteracting = false;
		Object criteria = null;

		criteria = AppSettingsManager.getInstance( getContext() ).getPreferenceForKey( "disable_reader_scrolling" );
		if ( criteria != null && criteria instanceof Boolean && (Boolean) criteria )
		{
			this.disable_touch = true;
		}
		
		getBestAspect();
		setListener();
	}

	public void destroy()
	{
		setAdapter( null );
		mDelegate = null;
	}
	
	// Metodo che determina il miglior
	// Aspect Ratio per il dispositivo corrente
	public void getBestAspect()
	{
		// Groups with more than one page get AUTO_FIT straight away, so preferences are not read
		// and MAX_ZOOM keeps its previous value.
		if ( this.getPageSourceDelegate().getPaginator().getPagePerGroup() > 1 )
			ReaderViewPager.BEST_ASPECT = AUTO_FIT;
			
		else
		{
			WindowManager wm = (WindowManager) this.getContext().getSystemService( Context.WINDOW_SERVICE );
			Display d = wm.getDefaultDisplay();
			
			AppSettingsManager sm = AppSettingsManager.getInstance( this.getContext() );
			
			Object opt = null;
			Object autoFit = null;
			
			opt = sm.getPreferenceForKey( "optimized_for" );
			autoFit = sm.getPreferenceForKey( "issue_autofit_onscreen" );
			ReaderViewPager.MAX_ZOOM = (Float) sm.getPreferenceForKey( "max_zoom" );
			
			// Width and height follow the orientation at construction time, so the derived ratio
			// does too.
			float deviceWidth = d.getWidth();
			float deviceHeight = d.getHeight();

			String aspectVersion = this.getResources().getString( R.string.best_aspect_version );

			// Questo KEY determina se usare un aspect ratio fisso
			// o il valore calcolato sotto
			if ( opt != null && opt instanceof String && !( (String) opt ).isEmpty() && !( (String) opt ).equalsIgnoreCase( "generic" ) )
			{
				ReaderViewPager.BEST_ASPECT = ( (String) opt ).equalsIgnoreCase( "apple" ) ? APPLE_ASPECT : deviceHeight / deviceWidth;
				
				return;
			}
			
			// The resource string chooses between the orientation-based rule ("old") and the
			// autofit-preference rule.
			if ( aspectVersion.equals( "old" ) )
			{

				Object orientation_permitted = null;

				orientation_permitted = sm.getPreferenceForKey( "supported_orientations" );

				// One supported orientation gives AUTO_FIT; two give the screen ratio only when it
				// is below 1 (e.g. 1080/1920 = 0.5625), else AUTO_FIT; other lengths or a
				// non-array leave BEST_ASPECT unchanged.
				if ( orientation_permitted != null && orientation_permitted instanceof Object[] )
				{
					orientation_permitted = (Object[]) orientation_permitted;
					Object[] supp = (Object[]) orientation_permitted;

					// Portrait only
					if ( supp.length == 1 )
						ReaderViewPager.BEST_ASPECT = AUTO_FIT;

					// Portrait & landscape
					if ( supp.length == 2 )
						ReaderViewPager.BEST_ASPECT = ( deviceHeight / deviceWidth ) < 1 ? deviceHeight / deviceWidth : AUTO_FIT;
				}

			} 
			
				else
			{
				// Boolean true gives AUTO_FIT and false gives height/width; a missing or
				// non-Boolean preference also gives AUTO_FIT.
				if ( autoFit instanceof Boolean )
				{
					Boolean auto = (Boolean) autoFit;

					if ( auto )
						ReaderViewPager.BEST_ASPECT = AUTO_FIT;
					else
						ReaderViewPager.BEST_ASPECT = deviceHeight / deviceWidth;
				}
				
				else
					ReaderViewPager.BEST_ASPECT = AUTO_FIT;
			}
		}
	}
	
	public ReaderPagerViewDelegate getDelegate()
	{
		return this.mDelegate;
	}
	
	public ReaderPagerAdapter getMyAdapter()
	{
		return (ReaderPagerAdapter) this.getAdapter();
	}

	public int getPreviousStoppedIndex()
	{
		return -1;
	}

	/**
	 * Out-of-range positions are ignored; when moving away, the outgoing page is reset and
	 * unfocused at once (objects are left running when fromCreate), while the switch itself is
	 * posted to the Handler.
	 */
	public void goToPosition( final int position, final boolean fromNavigator, boolean havePrevious, boolean fromCreate )
	{
		if (position < 0|| position >= this.getMyAdapter().getCount() )
			return;
		
		int currPos = getMyAdapter().getCurrentIndex();
		
		if (position!=currPos)
			try{
				getMyAdapter().getRichView(currPos).resetZoom();
				getMyAdapter().getRichView(currPos).loseFocus(false,fromCreate);
			} catch(NullPointerException e){}
		
		Handler han = new Handler();
		
		han.post( new Runnable() {
			
			@Override
			public void run() {
				   
				try {
					if ( getMyAdapter().setDisplayedIndex( position ) )
					{
						// fromNavigator doubles as the smooth-scroll flag.
						ReaderViewPager.this.setCurrentItem( position, fromNavigator);
						if ( !fromNavigator )
						{
							
							final RichContentPageView rcpv = getMyAdapter().getRichView(position);
				            
							if (rcpv!=null){
								
								rcpv.focusOn("ReaderViewPager.goToPosition");
								// Posted separately so that startObjs runs after focusOn has
								// already prepared the page.
								new Handler().post(new Runnable(){
									
									public void run(){
										rcpv.startObjs();
									}
								});
							}
						}
					}
					
				} catch (Exception e) {
					DLog.d( TAG, "goToPosition: " + e );
				}
			}
		});
	}

	/**
	 * A tap already taken by an interactive object is not forwarded; either way the receiver is
	 * reset to READER, so the next plain tap reaches singleTapAction.
	 */
	public boolean onSingleTapConfirmed( final MotionEvent e )
	{
		boolean isAnimated = false;
		boolean result = false;
		
		if ( ObjectTouchEventsManager.getInstance().getLastTapReceiverType() == ObjectTouchEventsManager.TapEventReceiverType.OBJECTEVENTSBUTTON )
			isAnimated = true;
		ObjectTouchEventsManager.getInstance().setLastTapReceiverType( ObjectTouchEventsManager.TapEventReceiverType.READER, e );

		if ( !isAnimated )
			result = this.getPageSourceDelegate().singleTapAction( e );
		
		return result;
	}

	// ATTENZIONE NON IMPLEMENTATA
	public boolean isStopped()
	{
		return true;
	}

	/**
	 * Sends one analytics call for every page in the current group, in the paginator's order, and
	 * only when v is a PageView.
	 */
	public void onStopped( View v, View prevView )
	{
		if ( v != null && v instanceof PageView )
		{

			List<PageElement> pages = this.getPageSourceDelegate().getPaginator().getGroupPageOrdered( ( (ReaderPagerAdapter) ReaderViewPager.this.getAdapter() ).getCurrentIndex() );

			for ( PageElement pag : pages )
			{
				getPageSourceDelegate().sendAnalytics( pag.getPage() );
			}

		}

	}

	public void setDelegate( ReaderPagerViewDelegate delegate )
	{
		this.mDelegate = delegate;
	}
	
	/**
	 * Returns true whenever the adapter accepts the index, even if setDisplayedIndex reports no
	 * change. The old page loses focus and the other pages stop before the index moves, and the
	 * delegate and LAST_PAGE update only on a real change.
	 */
	public boolean setDisplayedViewIndex( int index )
	{
		boolean result = false;
		if ( ( (ReaderPagerAdapter) ReaderViewPager.this.getAdapter() ).isIndexOk( index ) )
		{
			//Avvisiamo la vecchia pagina di perdere il focus
			if (LAST_PAGE>-1){
				RichContentPageView p = this.getMyAdapter().getRichView(LAST_PAGE);
				if (p!=null) p.loseFocus(false,false);
			}
			
			this.getMyAdapter().stopOtherPages( index );
			if ( this.getMyAdapter().setDisplayedIndex( index ) ){
				this.onMoveToChild( index );
				LAST_PAGE = index;
			}
			
			result = true;
		}
		return result;
	}

	public PageView getCurrentPage()
	{
		return this.getMyAdapter().getCurrentPage();
	}

	// Avvisa il delegate solo se la pagina disegnata è quella corrente
	public void triggerDelegate( PageView pageView, boolean patch )
	{
		// Compares the drawn page number with the adapter's current index, so draws of
		// neighbouring pages do not reach the delegate; patch picks which callback fires.
		if ( pageView != null && this.getMyAdapter() != null && pageView.getPage() == this.getMyAdapter().getCurrentIndex()
				&& this.mDelegate != null )
		{
			if ( !patch )
				this.mDelegate.onPageDidFinishDrawingEntire( pageView );
			else
				this.mDelegate.onPageDidFinishDrawingPatch( pageView );
		}
	}

	/**
	 * Throws IllegalStateException when the hosting Context does not implement PageSource.
	 */
	private PageSource getPageSourceDelegate()
	{
		if ( !( this.getContext() instanceof PageSource ) )
			throw new IllegalStateException( "Contesto non valido" );

		return (PageSource) this.getContext();
	}
	
	private void setListener()
	{
		this.setOnPageChangeListener( new SimpleOnPageChangeListener() {

			@Override
            public void onPageScrollStateChanged(int state)
            {
                switch(state) 
                {
                    case ViewPager.SCROLL_STATE_IDLE:
                        DLog.d( TAG, "onPageScrollStateChanged - dal page change listener - state SCROLL_STATE_IDLE" );
                    	
                    	int cur_index = 0;
                        try{
                        	
                        	cur_index = getMyAdapter().getCurrentIndex();
                        	// If getMyAdapter is null, cur_index stays 0 and last_idle records 0.
                        	onStopped( getMyAdapter().getCurrentPage(), null );
                        	getMyAdapter().getRichView(cur_index).focusOn("ReaderViewPager.onPageScrollStateChanged");                                                
 
                            // Equivalent to draggingPageNumber != cur_index || last_idle !=
                            // cur_index. For example, dragging from page 3 and settling back on 3
                            // after an idle on 3 does not restart objects, since the drag kept
                            // them.
                            if(draggingPageNumber!=cur_index||(draggingPageNumber==cur_index&&last_idle!=cur_index))
                            	getMyAdapter().getRichView(cur_index).startObjs();
                            
                            draggingPageNumber=-1;
                            
                        } catch (NullPointerException e){
                        	DLog.d( TAG, "onPageScrollStateChanged - idle: " + e );
                        	draggingPageNumber=-1;
                        }
                        
                        last_idle=cur_index;
                            
                        break;
                        
                    case ViewPager.SCROLL_STATE_DRAGGING:
                    	try
                        {
                        	// Records the page the drag began on. loseFocus(true, ...) keeps
                        	// objects running but drops the HD layer and marks the page LOW.
                        	draggingPageNumber=getMyAdapter().getCurrentIndex();
                        	requestLayout();
                        	getMyAdapter().getRichView(draggingPageNumber).loseFocus(true,false);                        	                        	
                        	
                        }catch(NullPointerException e){
                        	
                        }
                        
                        break;
                        
                    case ViewPager.SCROLL_STATE_SETTLING:
                        break;
                } 
            }

			@Override
			public void onPageSelected( final int position )
			{
				// The adapter's index is still the outgoing page here, because the adapter only
				// updates in the posted setDisplayedViewIndex.
				int index = getMyAdapter().getCurrentIndex();
				 try {
			            getMyAdapter().getRichView(index).resetZoom();
			            getMyAdapter().getRichView(index).loseFocus(false,false);			             
			           
			        } catch (NullPointerException e) {}
				 
	                DLog.d( TAG, "onPageSelected - dal page change listener" );
                    new Handler().post( new Runnable() {


                    @Override
                    public void run()
                    {
                            setDisplayedViewIndex( position );
                    }
	            } );
			}
		} );
	}

	// Avvisa il delegate del cambio di pagina
	protected void onMoveToChild( int index )
	{
		if ( this.mDelegate != null )
		{
			this.mDelegate.onPageChanged( index );
		}
	}
	
	/**
	 * After this, the next idle always restarts objects, because -1 never equals a valid index.
	 */
	public void resetDraggingPageNumber(){
		draggingPageNumber = -1;
	}

}
