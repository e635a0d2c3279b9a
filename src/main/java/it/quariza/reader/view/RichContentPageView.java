/*
 * Wraps one page's ContentPageView in a screen-sized layout and centres it with margins, handing
 * zoom and drag to a ContentPageAttacher. A FocusManager owns the low-quality layer, the HD layer
 * and the interactive objects. Status moves from NONE (prepareFocus loads the low layer and
 * objects) to LOW (set by loseFocus), and from LOW focusOn or focusPatch request HD at the current
 * scale for the current page only. The focus methods cast getParent() to ReaderViewPager, so the
 * page is expected to sit directly in that pager.
 */
package it.quariza.reader.view;

import android.content.Context;
import android.graphics.Point;
import android.widget.RelativeLayout;

import it.quariza.reader.ContentPageAttacher;
import it.quariza.reader.FocusManager;
import it.quariza.reader.FocusManagerImpl;
import it.quariza.reader.IContentPageView;
import it.quariza.reader.adapter.ReaderPagerAdapter;
import it.quariza.utils.DLog;
import it.quariza.utils.Utils;

public class RichContentPageView extends RelativeLayout implements IContentPageView
{
    /**
     * Built by paramsFromMeasure and set to null by destroy.
     */
    private RelativeLayout.LayoutParams mParams;

    private ContentPageView     mContentPageView;

    private ContentPageAttacher mAttacher;

    private Context             mContext;

    /**
     * Position given at construction or through setIndex; the focus checks use the content view's
     * own page number instead.
     */
    private int                 mIndex;

    private Point               mParentSize;

    private static final String TAG                   = "RichContentPageView";

    private FocusManager        focusManager;

    /**
     * NONE until loseFocus sets LOW; destroy resets it to NONE, and only in NONE does prepareFocus
     * load anything.
     */
    private FocusManager.Status status                = FocusManager.Status.NONE;

    private FocusManager.ObjStatus objStatus                = FocusManager.ObjStatus.NONE;

    /**
     * This class only clears it; while false, focusOn and focusPatch skip prepareFocus.
     */
    public boolean ready = false;

    public RichContentPageView(Context context, int page)
    {
        super( context );

        this.setScrollContainer( true );

        mAttacher = new ContentPageAttacher( this );

        mContext = context;

        mIndex = page;

        this.setPage( page );
    }
    
    public boolean canZoom(){
    	return mAttacher.canZoom();
    }
    
    public float getMinScale(){
    	return mAttacher.getMinScale();
    }
    
    public float getMaxScale(){
    	return mAttacher.getMaxScale();
    }
    
    public float getScale(){
    	return mAttacher.getScale();
    }
    
    public void setAllowParentInterceptOnEdge(boolean allow){
    	mAttacher.setAllowParentInterceptOnEdge(allow);
    }
    
    public void setMaxScale(float maxScale){
    	mAttacher.setMaxScale(maxScale);
    }

    public ContentPageAttacher getAttacher()
    {
        return mAttacher;
    }

    // Trascina il contenuto e aggiorna lo strato di qualità
    public void scrollTo( float dx, float dy )
    {
        mAttacher.onDrag( dx, dy );
        this.focusPatch( "RichContentPageView.scrollTo", false );
    }

    // Restituisce l'indice della pagina

    public int getIndex()
    {
        return this.mIndex;
    }

    public void setIndex( int index )
    {
        this.mIndex = index;
    }
    

    // Centra la pagina nello schermo in base alle sue misure

    public void paramsFromMeasure()
    {

        mParams = new RelativeLayout.LayoutParams( this.mContentPageView.getMeasuredWidth(), this.mContentPageView.getMeasuredHeight() );
        // Example: a 1080x1920 screen and a 1080x1440 page give left 0 and top 240. An
        // oversized page gets a negative margin: 1200 wide on 1080 gives -60.
        mParams.leftMargin = ( this.mParentSize.x - this.mContentPageView.getMeasuredWidth() ) / 2;
        mParams.topMargin = ( this.mParentSize.y - this.mContentPageView.getMeasuredHeight() ) / 2;
    }

    public ContentPageView getContentPageView()
    {
        return this.mContentPageView;
    }

    /**
     * The steps run in order: the screen size must exist before the content view and attacher use
     * it, the attacher measures before the margins are computed, and bounds are preserved only
     * after the view is attached.
     */
    private void setPage( int position )
    {
        this.mParentSize = Utils.Device.getScreenSize( this.mContext );
        this.mContentPageView = new ContentPageView( mContext, this.mParentSize );
        focusManager = new FocusManagerImpl( this.mContentPageView );

        this.mContentPageView.setSizeFromPage( position );

        this.mAttacher.setParentSize( this.mParentSize );
        this.mAttacher.measureView( this.mContentPageView );

        this.paramsFromMeasure();

        this.addView( this.mContentPageView, this.mParams );
        this.mAttacher.preserveScreenBounds();
        this.mContentPageView.setPage( position );
    }

    public LayoutParams getParams()
    {
        return this.mParams;
    }

    /**
     * The attacher and params become null first, so later zoom calls throw. Any failure in the
     * focus-manager cleanup is swallowed; a second destroy therefore skips requestLayout.
     */
    public void destroy()
    {
        ready = false;
    	
        this.mAttacher = null;
        this.mParams = null;
        this.mContext = null;

        if ( this.getContentPageView() != null )
            this.getContentPageView().destroy();
        
        try{
            focusManager.deleteObject();
            focusManager.deleteLowQuality();
            setStatus(FocusManager.Status.NONE);
            focusManager.unregisterPage();
            focusManager = null;        
            
        	this.requestLayout();
            
        }catch(Exception e){
        	
        }
    }

    public void setStatus( FocusManager.Status status )
    {
        this.status = status;
    }
    
    public FocusManager.Status getStatus(){
    	return this.status;
    }
    
    public FocusManager.ObjStatus getObjStatus(){
    	return this.objStatus;
    }
    
    public void setObjStatus( FocusManager.ObjStatus objStatus )
    {
        this.objStatus = objStatus;
    }
    
    /**
     * A null focus manager, as after destroy, is only logged.
     */
    public synchronized void startObjs(){
    	try{
    		focusManager.startObject();    		
    	}catch(NullPointerException e){
    		DLog.d("ERRORE","oggetti null;");
    	}
    }
    
    /**
     * Runs only from NONE, so a page already LOW is not reloaded.
     */
    public void prepareFocus(){ 
        if(this.getStatus().equals(FocusManager.Status.NONE)){
        	focusManager.loadLowQuality();
        	focusManager.loadObjects();
        }   	
        
    }
    
    /**
     * Objects are shown first. A LOW page that is the current one then loads HD at the attacher's
     * scale; otherwise a ready page is prepared. The asserts act only when assertions are enabled.
     */
    public synchronized void focusOn(String classCaller){              
        
    	focusManager.showObjects();
    	
        ReaderViewPager rvp = null;
        ReaderPagerAdapter rpa = null;

        rvp = (ReaderViewPager) this.getParent();
        assert (rvp != null);

        rpa = rvp.getMyAdapter();
        assert (rpa != null);


        if ( this.getStatus().equals( FocusManager.Status.LOW) && this.getContentPageView().getPage() == rpa.getCurrentPage().getPage())
        {
            ContentPageAttacher cpa = this.getAttacher();
            if (cpa!=null) focusManager.loadHD(cpa.getScale());
        }
        else
        {  
            if (ready) prepareFocus();           
        }
    }
    
    public void refreshObjects(){
    	try{
    		focusManager.refreshObjects();
    	} catch(Exception e){
    		
    	}
    }
    
    /**
     * keepObjs true, used during a drag, leaves objects running and visible, and fromCreate skips
     * stopping them. The HD layer is always dropped and status set to LOW, so the next focusOn
     * takes the HD branch.
     */
    public void loseFocus(boolean keepObjs, boolean fromCreate){
    	
    	
    	if (!keepObjs){
    		DLog.d("QQQQ", "keeeeep ! ");
			if (!fromCreate)
			{
				try
				{
					this.getContentPageView().stopObjects();
				} catch (NullPointerException e)
				{}
			}    		              		
    	
    		focusManager.hideObjects();
    	}
 
    	DLog.d( TAG, "loseFocus" );  
    	
    	try{
    		focusManager.deleteHD();
    	} catch(NullPointerException e){}
    	
    	setStatus(FocusManager.Status.LOW);
    	
    }
    
    /**
     * handler true forces the HD load regardless of status, still only for the current page. A
     * missing parent, adapter or attacher state throws a NullPointerException that is ignored.
     */
    public void focusPatch(String classCaller,boolean handler){
    	
    	try{
					        
	        ReaderViewPager rvp = null;
	        ReaderPagerAdapter rpa = null;
	
	        rvp = (ReaderViewPager) this.getParent();
	        
	        rpa = rvp.getMyAdapter();
	        
	        if ((this.getStatus().equals(FocusManager.Status.LOW)||handler) && this.getContentPageView().getPage() == rpa.getCurrentPage().getPage()){
	        	
	            ContentPageAttacher cpa = this.getAttacher();
	            
	            if (cpa!=null) {
	            	DLog.d(TAG, "Provo a caricare davvero lo strato HQ in scala: "+cpa.getScale());
	            	focusManager.loadHD(cpa.getScale());  
	            }
	            
	        }else if (ready) this.prepareFocus();
	        
    	}catch(NullPointerException e){
    		
    	}

    }
    
    /**
     * Returns the page to the attacher's minimum scale; goToPosition and onPageSelected call it
     * before unfocusing a page.
     */
    public void resetZoom(){
    	mAttacher.autoZoomToMinScale();
    }

}
