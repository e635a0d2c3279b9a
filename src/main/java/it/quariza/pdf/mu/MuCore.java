/*
 * Wraps a MuPDFCore engine behind PdfCore. The constructor opens the file whose name PdfCore
 * holds, counts pages and moves to the first page. After that, drawPage and getPageSize pass their
 * arguments straight to the engine. onDestroy calls a static MuPDFCore method rather than one on
 * the held instance.
 */
package it.quariza.pdf.mu;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.artifex.mupdf.MuPDFCore;

import it.quariza.pdf.PdfCore;
import it.quariza.utils.DLog;

public class MuCore extends PdfCore
{
    private MuPDFCore muCore = null;
    
    public MuCore(String fileName)
    {
        super(fileName);
        // init reads the file name through getFileName, so super(fileName) has to run first.
        init();
    }
    
    private void init()
    {
        DLog.d(MuCore.class.getSimpleName(), "Initializing . . .");
        
        // Open the document here.
        try {
            muCore = new MuPDFCore(getFileName());
            muCore.countPages();
            muCore.gotoPage(0);
        }
        catch (Exception e)
        {
            // On failure the error is logged and rethrown, so the constructor does not return
            // an object without an engine.
            DLog.e(MuCore.class.getSimpleName(), "pdfcore initialization exception");
            throw new RuntimeException("pdfcore initialization exception", e);
        }
    }
    

    @Override
    public synchronized void onDestroy()
    {
        // This is called on the MuPDFCore class, not on muCore, and the muCore field stays set
        // afterwards.
        MuPDFCore.destroying();
    }
    
    @Override
    public void drawPage(int page, Bitmap bitmap, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH)
    {
        muCore.drawPage(page, bitmap, pageW, pageH, patchX, patchY, patchW, patchH);
    }
    
    @Override
    public PointF getPageSize(int index)
    {
        return muCore.getPageSize(index);
    }

}
