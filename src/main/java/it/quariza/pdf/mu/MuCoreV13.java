/*
 * Opens the document in the constructor through an engine built with two extra numeric arguments.
 * It then answers page count, rendering, page size, plain text and word-list requests by
 * forwarding them to that engine. Page text comes from the engine as bytes and is decoded as
 * UTF-8. Any failure while opening is rethrown as a RuntimeException, so no instance exists
 * without an engine. The static methods supply a TextStore and a core without needing an existing
 * instance.
 */
package it.quariza.pdf.mu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import it.quariza.pdf.PdfCore;
import it.quariza.pdf.engine.mu.MuPDFCore;
import it.quariza.pdf.searcher.TextStoreImpl;
import it.quariza.searcher.PageWord;
import it.quariza.searcher.TextStore;
import it.quariza.utils.DLog;

import java.util.List;

/**
 * Adapts the engine in it.quariza.pdf.engine.mu to PdfCore, adding text extraction and word
 * lists for search.
 */
public class MuCoreV13 extends PdfCore
{
    private MuPDFCore muCore = null;
    
    public static TextStore createTextStore(Context ctx)
    {
    	return TextStoreImpl.create(ctx);
    }
    
    /**
     * Returns a core built by the public constructor, which runs the same init as any other
     * instance.
     */
    public static MuCoreV13 createLighterCore(String fileName)
    {
    	return new MuCoreV13(fileName);
    }

    public MuCoreV13(String fileName)
    {        
        super(fileName);
        init();
    }
    
    private void init()
    {
        DLog.d(MuCoreV13.class.getSimpleName(), "Initializing . . .");
        
        // Open the document here.
        try {
            muCore = new MuPDFCore(getFileName(), 3, 128);
            muCore.countPages();
            DLog.d(getClass().getSimpleName(), "pre goto 0");
            // Moving to page 0 happens once, at construction, right after the page count is read.
            muCore.gotoPage(0);
            DLog.d(getClass().getSimpleName(), "post goto 0");
        }
        catch (Exception e)
        {
            // On failure the error is logged and rethrown, so the constructor does not return
            // a core without an engine.
            DLog.e(MuCoreV13.class.getSimpleName(), "pdfcore initialization exception");
            throw new RuntimeException(e);
        }
    }
    

    @Override
    public String getFullText()
    {
    	int numPages = muCore.countPages();
    	StringBuffer buffer = new StringBuffer();
    	for (int iPage = 0; iPage < numPages; iPage++)
    	{
    		try
    		{
    	    	// Pages are appended in index order with no separator added between them.
    	    	String pageText = new String(muCore.plain(iPage), "UTF-8");
    	    	buffer.append(pageText);
    		}
    		catch (Exception e)
    		{
        		DLog.d(getClass().getSimpleName(), "Text extraction error");
        		// The loop stops at the first page that fails, so later pages are dropped and the
        		// text gathered so far is returned instead of an exception.
        		break;
    		}
    	}
    	return buffer.toString();
    }
    
    @Override
    public String getPageText(int page)
    {
    	StringBuffer buffer = new StringBuffer();
		try
		{
	    	String pageText = new String(muCore.plain(page), "UTF-8");
	    	buffer.append(pageText);
		}
		catch (Exception e)
		{
    		// On failure the buffer stays empty and an empty string is returned, the same result
    		// as a page with no text.
    		DLog.d(getClass().getSimpleName(), "Text extraction error");
		}
    	return buffer.toString();
    }
    
    @Override
    public int getNumPages()
    {
    	return muCore.countPages();
    }
    

    @Override
    public void drawPage(int page, Bitmap bitmap, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH)
    {
    	// The engine takes the bitmap before the page index, the reverse of the PdfCore signature.
    	muCore.drawPage(bitmap, page, pageW, pageH, patchX, patchY, patchW, patchH);
    }
    
    @Override
    public PointF getPageSize(int index)
    {
    	return muCore.getPageSize(index);
    }  

    @Override
    public List<PageWord> getPageWordsList(int page)
    {
    	return muCore.pageWordsList(page);
    }

    @Override
    public synchronized void onDestroy()
    {
    	muCore.destroying();
    }
}
