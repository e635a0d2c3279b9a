/*
 * Builds analytics page paths for object events and sends them as page views. A path takes the
 * form "issue/page/type/name". The page part comes from the page manager of the context, which
 * must implement PageSource or an IllegalStateException is thrown. Nothing is sent in debug builds
 * or when no Analytics instance exists.
 */
package it.quariza.objects;

import android.content.Context;

import it.quariza.QuariZaApplication;
import it.quariza.pages.ObjectElement;
import it.quariza.reader.activity.PageSource;
import it.quariza.services.Analytics;
import it.quariza.utils.Utils;
import it.quariza.utils.UtilsApplication;

public class EventTracker {

	private Context mContext;

	public EventTracker(Context context) {
		mContext = context;
	}

	private PageSource getPageSourceDelegate() {
		if (mContext instanceof PageSource)
			return (PageSource) mContext;
		else
			throw new IllegalStateException("context errato");
	}

	public void sendAnalytics(int currentPageIndex, String type, String targetName) {

		// For issue "42", page label "5", type "video" and name "intro", the path is
		// "42/5/video/intro". With no page manager or no page title the prefix is empty, giving
		// "/video/intro".
		String analyticsPage = getPageTitle(currentPageIndex).concat("/").concat(type).concat("/").concat(targetName);

		if (!Utils.App.isInDebug()) {
			Analytics analytics = QuariZaApplication.teldeViaApplication().getAnalytics();
			if (analytics != null) {
				analytics.trackPageView(analyticsPage);
			}
		}
	}

	public void sendAnalytics(int currentPageIndex, ObjectElement obj) {
		String name = obj.getPropNamed("name");
		String type = obj.getPropNamed("type");
		sendAnalytics(currentPageIndex, type, name);
	}

	private String getPageTitle(int currentPageIndex) {
		String analyticsPage = "";
		if (getPageSourceDelegate().getPageManager() != null) {
			String issueId = getPageSourceDelegate().getPageManager().getIssueID();
			String pageTitle = getPageSourceDelegate().getPageManager().getTitleForPage(currentPageIndex);
			if (pageTitle != null) {
				Integer intg;
				int i;
				try {
					// A title of "Cover" or "0" gives i = 0, so the title itself is used. A title
					// of "12" gives a non-zero i, so the 1-based index is used instead: index 4
					// yields "5". "-3" also counts as numeric.
					intg = Integer.valueOf(pageTitle);
					if (intg != null)
						i = intg;
					else
						i = 0;
				} catch (NumberFormatException e) {
					i = 0;
				}
				//se il titolo non e' numerico uso il titolo, altrimenti il numero di pagina
				String pageAnalytics;

				if (i == 0) {
					pageAnalytics = pageTitle;
				} else {
					pageAnalytics = String.format("%d", currentPageIndex + 1);
				}
				analyticsPage = String.format("%s/%s", getIdentifierFromIssueId(issueId), pageAnalytics);
			}
		}
		return analyticsPage;
	}

	private String getIdentifierFromIssueId(String issueId) {
		if (issueId != null) {
			String bundleID = UtilsApplication.getBundleId(mContext);
			if (bundleID != null) {
				bundleID += ".";
				// Every occurrence of "bundleId." is removed: with bundle "a.b" and issue "a.b.42"
				// the result is "42". A null issue id or bundle id gives "".
				String s = issueId.replace(bundleID, "");
				if (s != null)
					return s;
			}
		}
		return "";
	}
}
