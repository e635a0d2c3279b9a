// Stand-in for MuPDF's old Android JNI wrapper com.artifex.mupdf.MuPDFCore (not served); it hands the page work to the app's pdfbox engine.
package com.artifex.mupdf;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * The old wrapper holds one open document for the whole process, so destroying() is static and
 * closes the document opened last.
 */
public class MuPDFCore {

	private static it.quariza.pdf.engine.mu.MuPDFCore openCore;

	private final it.quariza.pdf.engine.mu.MuPDFCore core;

	public MuPDFCore(String filename) throws Exception {
		core = new it.quariza.pdf.engine.mu.MuPDFCore(filename, 1, 64);
		synchronized (MuPDFCore.class) {
			if (openCore != null) openCore.destroying();
			openCore = core;
		}
	}

	public int countPages() {
		return core.countPages();
	}

	public void gotoPage(int page) {
		core.gotoPage(page);
	}

	public PointF getPageSize(int page) {
		return core.getPageSize(page);
	}

	public void drawPage(int page, Bitmap bitmap, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
		core.drawPage(bitmap, page, pageW, pageH, patchX, patchY, patchW, patchH);
	}

	public static synchronized void destroying() {
		if (openCore != null) {
			openCore.destroying();
			openCore = null;
		}
	}
}
