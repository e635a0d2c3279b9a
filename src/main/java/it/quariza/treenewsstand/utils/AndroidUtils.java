/*
 * Turns an Intent's flag bits into a list of flag constant names. Each known flag is tested on its
 * own with a bit mask, so the list holds one name per matching check, in the fixed order of the
 * checks.
 */
package it.quariza.treenewsstand.utils;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Utils for Android
 */
public class AndroidUtils {

	/**
	 * Extract human readable Intent flags.
	 */
	public static List<String> getIntentFlagNames(Intent i) {
		// Starts empty, so an Intent with no flags set yields an empty list rather than null.
		List<String> ls = new ArrayList<String>();
		// Each test ANDs the whole flag word with one constant, and a nonzero result means that
		// bit is set. For example, an Intent given FLAG_ACTIVITY_NEW_TASK |
		// FLAG_ACTIVITY_CLEAR_TOP yields exactly those two names, with NEW_TASK first because its
		// check runs earlier.
		if ((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
			ls.add("FLAG_GRANT_READ_URI_PERMISSION");
		}
		if ((i.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0) {
			ls.add("FLAG_GRANT_WRITE_URI_PERMISSION");
		}
		if ((i.getFlags() & Intent.FLAG_FROM_BACKGROUND) != 0) {
			ls.add("FLAG_FROM_BACKGROUND");
		}
		if ((i.getFlags() & Intent.FLAG_DEBUG_LOG_RESOLUTION) != 0) {
			ls.add("FLAG_DEBUG_LOG_RESOLUTION");
		}
		// The exclude and include checks are independent, so both names appear if both bits are
		// set.
		if ((i.getFlags() & Intent.FLAG_EXCLUDE_STOPPED_PACKAGES) != 0){
			ls.add("FLAG_EXCLUDE_STOPPED_PACKAGES");
		}
		if ((i.getFlags() & Intent.FLAG_INCLUDE_STOPPED_PACKAGES) != 0) {
			ls.add("FLAG_INCLUDE_STOPPED_PACKAGES");
		}
		if ((i.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY ) != 0) {
			ls.add("FLAG_ACTIVITY_NO_HISTORY");
		}
		if ((i.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 ) {
			ls.add("FLAG_ACTIVITY_SINGLE_TOP");
		}
		if ((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
			ls.add("FLAG_ACTIVITY_NEW_TASK");
		}
		if ((i.getFlags() & Intent.FLAG_ACTIVITY_MULTIPLE_TASK) != 0) {
			ls.add("FLAG_ACTIVITY_MULTIPLE_TASK");
		}
		if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			ls.add("FLAG_ACTIVITY_CLEAR_TOP");
		}
		if ((i.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
			ls.add("FLAG_ACTIVITY_FORWARD_RESULT");
		}
		if ((i.getFlags() & Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP) != 0) {
			ls.add("FLAG_ACTIVITY_PREVIOUS_IS_TOP");
		}
		if ((i.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != 0) {
			ls.add("FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS");
		}
		if ((i.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			ls.add("FLAG_ACTIVITY_BROUGHT_TO_FRONT");
		}
		if ((i.getFlags() & Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) != 0) {
			ls.add("FLAG_ACTIVITY_RESET_TASK_IF_NEEDED");
		}
		if ((i.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			ls.add("FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY");
		}
		if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET) != 0) {
			ls.add("FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET");
		}
		if ((i.getFlags() & Intent.FLAG_ACTIVITY_NO_USER_ACTION) != 0) {
			ls.add("FLAG_ACTIVITY_NO_USER_ACTION");
		}
		if ((i.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
			ls.add("FLAG_ACTIVITY_REORDER_TO_FRONT");
		}
		if ((i.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0) {
			ls.add("FLAG_ACTIVITY_NO_ANIMATION");
		}
		if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			ls.add("FLAG_ACTIVITY_CLEAR_TASK");
		}
		if ((i.getFlags() & Intent.FLAG_ACTIVITY_TASK_ON_HOME) != 0) {
			ls.add("FLAG_ACTIVITY_TASK_ON_HOME");
		}
		// On Android these receiver flags reuse bit values of activity flags tested above. One set
		// bit can therefore add two names, so FLAG_ACTIVITY_NO_HISTORY also lists
		// FLAG_RECEIVER_REGISTERED_ONLY and FLAG_ACTIVITY_SINGLE_TOP also lists
		// FLAG_RECEIVER_REPLACE_PENDING.
		if ((i.getFlags() & Intent.FLAG_RECEIVER_REGISTERED_ONLY) != 0) {
			ls.add("FLAG_RECEIVER_REGISTERED_ONLY");
		}
		if ((i.getFlags() & Intent.FLAG_RECEIVER_REPLACE_PENDING) != 0) {
			ls.add("FLAG_RECEIVER_REPLACE_PENDING");
		}
		// The list is created on each call, so the caller may change it freely.
		return ls;
	}
}
