/*
 * Static helpers that hand download permission checks and per-issue download status to the
 * IssuesDownloadNotifier obtained for the application object.
 */
package it.quariza.treenewsstand;

import it.quariza.IssuesDownloadNotifier;
import it.quariza.QuariZaApplication;

public class QuarizaDownloadUtils {
	
	protected static boolean canDownload(){
		return IssuesDownloadNotifier.getInstance(QuariZaApplication.teldeViaApplication()).canDownload(); 
	}
	
	protected static void setDownloadStatus(boolean isDownloading, String issueId){
		IssuesDownloadNotifier.getInstance(QuariZaApplication.teldeViaApplication()).setStatus(isDownloading, issueId);
	}

}
