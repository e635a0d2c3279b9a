/*
 * Default cover delegate. It resets the dialog to a loading state, finds the magazine named by the
 * intent's issueID extra, and shows its cached cover or downloads it asynchronously. It renders
 * the cover text as centred HTML in a transparent WebView. If the intent, the extra or the
 * magazine is missing, it closes the activity instead.
 */
package it.quariza.newsstand;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;

import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.services.WebServicesImpl;
import it.quariza.utils.DLog;

public class CoverDialogActivityDelegate implements CoverDialogActivity.CoverDialogDelegate {

	@Override
	public void setImage(final CoverDialogActivity ca, final Bitmap image) {
		// A cover for a dialog whose magazine is null is ignored.
		if (ca.mag!=null) {
			// View.post queues both runnables on the UI thread in order, so setImage can be called
			// from the download callback. The first sets the bitmap and hides the spinner, and the
			// second makes the image visible on a later pass.
			ca.coverImageView.post(new Runnable() {
				@Override
				public void run()  {
					ca.coverImageView.setImageBitmap(image);
					ca.coverImageView.setVisibility(View.INVISIBLE);

					ca.activityIndicator.setVisibility(View.GONE);
				}
			});
			ca.coverImageView.post(new Runnable() {
				@Override
				public void run()  {
					ca.coverImageView.setVisibility(View.VISIBLE);				
				}
			});
		}
	}

	@Override
	public void setupCoverLayout(final CoverDialogActivity ca, final Intent intent) {
		
		// Clears the previous issue's image and text before loading, because the same activity can
		// be reused for another issue through onNewIntent.
		ca.coverImageView.setImageBitmap(null);
		ca.coverImageView.setVisibility(View.INVISIBLE);
		ca.activityIndicator.setVisibility(View.VISIBLE);
		
		ca.coverTextWebView.clearView();
		ca.coverTextWebView.loadUrl(null);

		if (intent != null) {
			final String issueID = intent.getStringExtra(CoverDialogActivity.ISSUEID_KEY);

			if (issueID != null) {

				Newsstand newsstand =  Shared.getNewsstand(ca);
				// A null result here leaves ca.mag null; the dialog then finishes and any later
				// setImage is ignored.
				ca.mag = newsstand.magazineWithIssueID(issueID);
				
				// considero l'eventualità che in background la popolazione della newsstand sia andata a buon fine
				// e che lanciato il cover activity si accorga della popolazione avvenuta
				if (ca.mag != null) {
					final Bitmap image = ca.mag.getCoverBitmap();
					if (image != null) {				
						ca.setImage(image);
					} else {
						// Background: consumiamo la WS per riempire l'oggetto locale
						DLog.d("SCARICA", "passo da: setupCoverLayout");
						
						// The downloaded bitmap is cached on the magazine, so the next open takes
						// the cached-image branch above without downloading.
						Shared.getWebServices(ca).downloadImageForMagazineAsync(ca, WebServicesImpl.ImageMagazine.COVER, ca.mag, new WebServicesImpl.OnImageDownloaded() {
							@Override
							public void imageDownloaded(WebServicesImpl.ImageMagazine imageType, Bitmap image, Magazine magazine) {
								// By the time the download finishes, a new intent may have
								// switched the dialog to another issue. The issueID and image-type
								// checks stop a stale cover from being shown.
								if (ca.mag != null && magazine.getIssueID().equals(ca.mag.getIssueID()) && imageType == WebServicesImpl.ImageMagazine.COVER) {										  
									if (image != null) {
										ca.mag.setCoverBitmap(image);
										ca.setImage(image);
									}
								}
							}
						});
					}
					
					ca.coverTextWebView.setBackgroundColor(Color.TRANSPARENT);
					ca.coverTextWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE,null);
					
					// coverText is inserted as raw HTML through %s, so markup in it renders; for
					// example, "<b>No. 5</b>" shows bold, white and centred.
					String html = "<!DOCTYPE html>" +
							  	  "<meta charset='UTF-8'>" +
							      "<div id='contentdiv' style='text-align:center;font-family:sans-serif;color:white;font-size:15px;'>%s</div>";
					String coverText = ca.mag.getCoverText();
				    
					String formatted = String.format(html,coverText);
					
					// Null or empty cover text hides the WebView.
					if (coverText!=null && coverText.length()>0) {						
						ca.coverTextWebView.setVisibility(View.VISIBLE);
						ca.coverTextWebView.loadDataWithBaseURL(null, formatted, "text/html", "UTF-8", null);
					} else {
						ca.coverTextWebView.setVisibility(View.GONE);
					}
					
					// Returning here skips the finish below, which runs only when the intent, the
					// issueID extra or the matching magazine is missing.
					return;
				}
			}
		}
		
		ca.finish();
	}

}
