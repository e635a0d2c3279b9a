/*
 * Launch activity that records the device's ANDROID_ID, prepares Shared and the Library, and on
 * first start copies bundled magazine archives from the assets into the library before moving on.
 * Each .zip asset becomes a Magazine whose title and issue ID come from its file name and whose
 * dates come from a companion asset. doStart runs once every extraction has reported back. A
 * preference key marks the extraction as done, so later starts go straight to doStart, which opens
 * the first owned magazine in kiosk mode, a stored reader intent, or the issues screen.
 */
package it.quariza;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.persistence.PXBFilesystem;
import it.quariza.preferences.AppSettingsManager;
import it.quariza.reader.activity.ReaderActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StartingQuariZaActivity extends LoadingActivity {

    /**
     * Preference key whose presence alone, not its value, means the bundled magazines were already
     * extracted.
     */
    private static final String BUNDLED_STRING = "bundled_extracted";
    /**
     * Asset paths still being extracted; each delegate removes its own entry, and the one that
     * empties the list triggers doStart.
     */
    List<String> filesToExtract = new ArrayList<String>();
    PXBFilesystem fileSystem;
    Library library;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//get files to extract, if any... if there are, start them, else, just go ahead!
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		QuariZaApplication.UDID = deviceId;
        // Must run before Shared.getTextStore below, which reads the application stored here and
        // throws if none is set.
        Shared.setup(getApplication());
        library = Library.getInstance(this);
        library.getEventNotifier().addListener(Shared.getTextStore(this));
        fileSystem = PXBFilesystem.getInstance(this);
        boolean doExtraction = false;
        List<String> files = fileSystem.fileNamesForBundledMagazinesInAssets();
        if (files.size() > 0)
        	doExtraction = true;
        if (doExtraction) {
        	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        	boolean bundledExtracted = prefs.contains(BUNDLED_STRING);
        	if (bundledExtracted) {
        		doStart();
        	} else {
	        	for(String s:files) {
	        		if (s.endsWith(".zip")) {
	        			//ok, we have valid pathname
	        			final String filename = s;
	        			// Takes the segment after the first slash and drops the extension, e.g.
	        			// "bundled/issue1.zip" gives "issue1.zip" and then "issue1", which is used
	        			// as both title and issue ID.
	        			String filenameComplete = s.split("\\/")[1];
	        			String filenameClean = filenameComplete.substring(0, filenameComplete.lastIndexOf(".zip"));
	        			
	        			InputStream dateJSON = null;
	        			Date tempDate = null;
	        			try {					
	        				AssetManager assetManager = getAssets();
	        				
	        				// the publication date is stored in an asset with the same path, without ".zip"
	        				dateJSON = assetManager.open(s.substring(0, s.lastIndexOf(".zip")));
	        				String fileContent = convertStreamToString(dateJSON);
	        				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        				Date date1 = sdf.parse(fileContent);
	        				tempDate = date1;
	        			} catch (Exception e) {
	        				// Any failure, such as a missing companion asset or text that does not
	        				// match the date pattern, falls back to the current time for both
	        				// dates.
	        				tempDate = new Date();
	        			} finally {
	        				if (dateJSON != null) {
	        					try {
	        						dateJSON.close();
	        					} catch (IOException e) {
	        					}
	        				}
	        			}			
	        			
	        			Magazine mag = new Magazine();
	        			mag.setTitle(filenameClean);
	                	mag.setIssueID(filenameClean);
	                	
	                	if (tempDate == null)
	                		tempDate = new Date();
	                	
	                	mag.setPubDate(tempDate);
	                	mag.setInsertDate(tempDate);
	                	//s must be the relative path AFTER /assets/
	                	filesToExtract.add(s);
	        			Library.LibraryExtractionDelegate libraryDelegate = new Library.LibraryExtractionDelegate() {
	        				
	        				@Override
	        				public void operationFinished(String file, String destinationPath,
	        						String issueID) {
	        					filesToExtract.remove(filename);
	        					if (filesToExtract.size() == 0) {
	        						// The flag is written only after every archive is done, so if
	        						// the process stops midway no flag is stored and the next
	        						// start runs the whole extraction loop again.
	        						prefs.edit().putBoolean(BUNDLED_STRING, true).commit();
	        						doStart();
	        					}
	        				}
	        				
	        			};
	        			library.extractAndInsertMagazine(s, mag, libraryDelegate);
	        		}
	        	}
        	}
        } else {
        	doStart();
        }
	}
	
	protected void doStart() {
		// Kiosk mode applies only when the setting is stored as a Boolean true; any other value or
		// type leads to the normal issues screen.
		Object kioskModeObj = AppSettingsManager.getInstance(this).getPreferenceForKey("kiosk_mode");
		if (kioskModeObj instanceof Boolean) {
			boolean kioskMode = (Boolean)kioskModeObj;
			if (kioskMode) {
				List<Magazine> mags = library.getOwnedMagazines();
				if (mags != null && mags.size() > 0) {
					Magazine mag = mags.get(0);
					if (mag != null && mag.getIssueID() != null) {
						String code = mag.getIssueID();
						String downloadingId = IssuesDownloadNotifier.getInstance(this).issueDownloading();
						// The first owned magazine is not opened while it is the issue being
						// downloaded; control then falls through to the issues screen.
						if (!code.equals(downloadingId)) {
							ReaderActivity.openMag(mag, this, false);
							finish();
							return;
						}
					}
				}
			}
		}
		String action = Actions.getIssuesActionName(this);
		Intent i = new Intent(action);
		// If no activity answers the configured issues action, the explicit IssuesQuariZaActivity
		// intent is used instead.
		ResolveInfo foundAction = getPackageManager().resolveActivity(i,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (foundAction == null) {
			i = new Intent(this, IssuesQuariZaActivity.class);
		}
		
		//check if the application has been started with an intent to handle
		Intent intent = QuariZaApplication.getStoredReaderIntent();
		//store the main intent to launch
		QuariZaApplication.storeIntentToLaunch(i);
		
		// A pending reader intent takes priority over the issues screen and is cleared after use
		// so it is not started again; the issues intent stays stored for a later launch.
		if (intent != null) {
			startActivity(intent);
			QuariZaApplication.storeReaderIntent(null);
		} else {			
			startActivity(i);
		}
		finish();
	}
	
	/**
	 * Copies the whole stream into a string in 1024-char chunks and closes the stream when done; a
	 * null stream yields an empty string.
	 */
	private String convertStreamToString(InputStream is) throws IOException {
	    if (is != null) {
	        Writer writer = new StringWriter();

	        char[] buffer = new char[1024];
	        try {
	            //reads in as utf-8
	            Reader reader = new BufferedReader(
	                    new InputStreamReader(is, "UTF-8"));
	            int n = 0;
	            while ((n = reader.read(buffer)) != -1) {
	                writer.write(buffer, 0, n);
	            }
	        } finally {
	            is.close();
	        }
	        return writer.toString();
	    } else {
	        return "";
	    }
	}
}
