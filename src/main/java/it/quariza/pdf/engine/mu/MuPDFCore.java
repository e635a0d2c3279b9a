package it.quariza.pdf.engine.mu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.text.TextPosition;

import it.quariza.QuariZaApplication;
import it.quariza.searcher.PageWord;
import it.quariza.utils.DLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The PDF engine: one open document, drawn and read through pdfbox-android. Page indexes are
 * 0-based; sizes and word boxes are in PDF points with the origin at the page's top left. The
 * calls are synchronized because pdfbox documents are not safe for concurrent use.
 */
public class MuPDFCore {

	private PDDocument document;
	private PDFRenderer renderer;
	private final boolean antiAlias;
	private int currentPage = 0;

	/**
	 * @param antiAliasLevel 0 draws without anti-aliasing, any other level with it
	 * @param memoryMegabytes main memory the document may use before it spills to temporary files
	 */
	public MuPDFCore(String filename, int antiAliasLevel, int memoryMegabytes) throws IOException {
		if (!PDFBoxResourceLoader.isReady()) {
			PDFBoxResourceLoader.init(QuariZaApplication.teldeViaApplication());
		}
		document = PDDocument.load(new File(filename), MemoryUsageSetting.setupMixed(memoryMegabytes * 1024L * 1024L));
		renderer = new PDFRenderer(document);
		antiAlias = antiAliasLevel > 0;
	}

	public synchronized int countPages() {
		return document.getNumberOfPages();
	}

	/**
	 * Makes the page current, clamped to the document's pages.
	 */
	public synchronized void gotoPage(int page) {
		currentPage = Math.max(0, Math.min(page, document.getNumberOfPages() - 1));
	}

	/**
	 * The size of the page as shown, so a page rotated by 90 or 270 degrees has its sides swapped.
	 */
	public synchronized PointF getPageSize(int page) {
		gotoPage(page);
		PDPage pdPage = document.getPage(currentPage);
		PDRectangle box = pdPage.getCropBox();
		if (pdPage.getRotation() % 180 != 0) {
			return new PointF(box.getHeight(), box.getWidth());
		}
		return new PointF(box.getWidth(), box.getHeight());
	}

	/**
	 * Draws into bitmap the patch (patchX, patchY, patchW, patchH) of the page scaled to pageW x
	 * pageH pixels. Only the patch is rasterized, so the page may be far larger than the bitmap.
	 */
	public synchronized void drawPage(Bitmap bitmap, int page, int pageW, int pageH,
			int patchX, int patchY, int patchW, int patchH) {
		PointF size = getPageSize(page);
		Canvas canvas = new Canvas(bitmap);
		canvas.clipRect(0, 0, patchW, patchH);
		canvas.translate(-patchX, -patchY);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(antiAlias);
		try {
			renderer.renderPageToGraphics(currentPage, paint, canvas, pageW / size.x, pageH / size.y);
		} catch (IOException e) {
			// the patch keeps what was drawn before the damaged content
			DLog.e(MuPDFCore.class.getSimpleName(), "page " + page + " drawing error: " + e.getMessage());
		}
	}

	/**
	 * The page's text, as UTF-8 bytes.
	 */
	public synchronized byte[] plain(int page) throws IOException {
		gotoPage(page);
		PDFTextStripper stripper = new PDFTextStripper();
		stripper.setStartPage(currentPage + 1);
		stripper.setEndPage(currentPage + 1);
		return stripper.getText(document).getBytes("UTF-8");
	}

	/**
	 * The page's words in reading order, each with the box that holds its glyphs.
	 */
	public synchronized List<PageWord> pageWordsList(int page) {
		gotoPage(page);
		final List<PageWord> words = new ArrayList<PageWord>();
		try {
			PDFTextStripper stripper = new PDFTextStripper() {
				// The stripper splits words only at gaps, so spaces drawn as glyphs split them here.
				@Override
				protected void writeString(String text, List<TextPosition> positions) throws IOException {
					List<TextPosition> word = new ArrayList<TextPosition>();
					for (TextPosition tp : positions) {
						if (tp.getUnicode().trim().length() == 0) {
							addWord(word);
						} else {
							word.add(tp);
						}
					}
					addWord(word);
				}

				private void addWord(List<TextPosition> word) {
					if (word.isEmpty()) return;
					StringBuilder text = new StringBuilder();
					float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
					for (TextPosition tp : word) {
						text.append(tp.getUnicode());
						left = Math.min(left, tp.getXDirAdj());
						right = Math.max(right, tp.getXDirAdj() + tp.getWidthDirAdj());
						top = Math.min(top, tp.getYDirAdj() - tp.getHeightDir());
						bottom = Math.max(bottom, tp.getYDirAdj());
					}
					words.add(new PageWord(text.toString(), left, top, right, bottom));
					word.clear();
				}
			};
			stripper.setStartPage(currentPage + 1);
			stripper.setEndPage(currentPage + 1);
			stripper.getText(document);
		} catch (IOException e) {
			words.clear();
		}
		return words;
	}

	public synchronized void destroying() {
		if (document != null) {
			try {
				document.close();
			} catch (IOException e) {
				// nothing left to release
			}
			document = null;
			renderer = null;
		}
	}
}
