/*
 * Pulls text out of PDF files in one folder on a background thread. extract starts a
 * TextExtractingTask with the given names. For each file, the task opens a PdfCore, appends every
 * page's text to one shared buffer, pauses three seconds after each page and destroys the core in
 * finally. It returns the joined text with lines made only of non-word characters or whitespace
 * blanked, or null if interrupted.
 */
package it.quariza.pdf.searcher;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.quariza.entities.Magazine;
import it.quariza.pdf.PdfCore;

import java.util.List;

@Deprecated
public class TextExtractor {

	public static void extract(Context ctx, Magazine mag, String pdfFolder,
			List<String> pdfList) {
		TextExtractingTask extractTask = new TextExtractingTask(ctx, pdfFolder);
		extractTask.execute(pdfList.toArray(new String[0]));
	}

	public static class TextExtractingTask extends AsyncTask<String, Void, String> {
		Context ctx;
		/**
		 * The buffer is shared across all files, and pages are appended with no separator between
		 * them.
		 */
		StringBuffer extractedTextBuffer = new StringBuffer();
		String rootFolder;
		
		private TextExtractingTask(Context ctx, String rootFolder) {
			this.ctx = ctx;
			this.rootFolder = rootFolder;
		}

		@Override
		protected String doInBackground(String... fileNames) {
			for (int f = 0; f < fileNames.length; f++) {
				String fileName = fileNames[f];
				String urlPath = String.format("%s/%s", rootFolder, fileName); 
				PdfCore pdfCore = PdfCore.Factories.coreFactory(urlPath);
				int nPages = pdfCore.getNumPages();
				try {
					for (int p = 0; p < nPages; p++) {
						String pageText = pdfCore.getPageText(p);
						extractedTextBuffer.append(pageText);
						// The three-second pause runs after each page, so a ten-page file takes at
						// least thirty seconds.
						Thread.sleep(3000);
						Log.d(getClass().getSimpleName(), String.format("Extracted page %d\n%s", p, pageText));
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					// The interrupt status is restored and null is returned, so any text already
					// collected is lost.
					Thread.currentThread().interrupt();
					return null;
				} finally {
					pdfCore.onDestroy();
				}
			}
			
			// Remove empty lines
			return extractedTextBuffer.toString().replaceAll("(?m)^[\\W\\s]*$", "");
		}

	}

}
