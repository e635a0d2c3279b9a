/*
 * Builds one ExternalSubscription of each type around the same issue pattern and asks
 * validateIssueId whether a Magazine, with only its id and publication date set, is covered. Type
 * 0 reads the start and end as packed date-times; type 1 reads them as year-and-number pairs.
 */
package it.quariza.subscriptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.entities.Magazine;

import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Which issues a subscription covers (ExternalSubscription.validateIssueId, by IssueValidator). */
@RunWith(RobolectricTestRunner.class)
public class IssueValidatorTest {

	@Test
	public void aSubscriptionByDatesCoversTheDaysOfMonthInItsRange() {
		// 10 Nov 2026 00:00 to 30 Nov 2026 23:59, packed as (year-1900)·10^8 + month0·10^6 + day·10^4 + hh·100 + mm
		ExternalSubscription november = subscription(0, 12610100000L, 12610302359L);
		// Friday 20 November: by weekday (5) it would fall before the 10th
		assertTrue(covers(november, "lv2026n02", new Date(126, 10, 20, 8, 0)));
		// Day 2 of the same month is below the start's day field 10 (12610100000 = 126·10^8 +
		// 10·10^6 + 10·10^4), so the issue is out.
		assertFalse(covers(november, "lv2026n01", new Date(126, 10, 2, 8, 0)));
		// Zero-based month 11 is past the end's month field 10, so the issue is out.
		assertFalse(covers(november, "lv2026n03", new Date(126, 11, 1, 8, 0)));
	}

	@Test
	public void aSubscriptionByIssuesCoversItsRangeOfNumbers() {
		// Type 1 takes the range as issue numbers: lv2026n03 yields the groups 2026 and 03, which
		// lie inside 202601 to 202612.
		ExternalSubscription year2026 = subscription(1, 202601L, 202612L);
		// The publication date falls outside the numbers' year and the issue is still covered: for
		// this type only the number counts.
		assertTrue(covers(year2026, "lv2026n03", new Date(127, 0, 1)));
		assertFalse(covers(year2026, "lv2027n01", new Date(126, 5, 1)));
		// An id that does not match the pattern is never covered.
		assertFalse(covers(year2026, "speciale2026", new Date(126, 5, 1)));
	}

	private static ExternalSubscription subscription(int type, long start, long end) {
		ExternalSubscription s = new ExternalSubscription();
		s.setToken("T");
		s.setIssuePattern("lv(\\d{4})n(\\d{2})");
		s.setType(type);
		s.setDateStart(start);
		s.setDateEnd(end);
		return s;
	}

	/**
	 * Wraps the subscription in a singleton list and passes a Magazine that carries only the id
	 * and publication date.
	 */
	private static boolean covers(ExternalSubscription s, String issueId, Date published) {
		Magazine mag = new Magazine();
		mag.setIssueID(issueId);
		mag.setPubDate(published);
		return ExternalSubscription.validateIssueId(Collections.singletonList(s), mag);
	}
}
