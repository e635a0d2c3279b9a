/*
 * Decides whether an external subscription covers a magazine. It matches the issue ID against the
 * token's regex and turns the result into a number. That number is then checked against the
 * token's inclusive start/end range.
 */
package it.quariza.subscriptions;

import it.quariza.entities.Magazine;
import it.quariza.utils.DLog;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IssueValidator {

    /**
     * Packs the date into one decimal number. getYear counts from 1900, getMonth from 0, and
     * getDate is the day of the month. E.g. 5 Mar 2014 10:30 gives 114·10^8 + 2·10^6 + 5·10^4 +
     * 10·100 + 30 = 11402051030.
     */
    private static Long dateToInt(Date date) {
        Long res = 0L;
        res += date.getYear() * 100000000L;
        res += date.getMonth() * 1000000L;
        res += date.getDate() * 10000L;
        res += date.getHours() * 100L;
        res += date.getMinutes();
        return res;
    }

    private static boolean between(Long start, Long test, Long end) {
        return test>=start && test<=end;
    }
    /**
     * Shifts num left by exp decimal digits, using double math truncated to long; for example,
     * 2014 with exp 2 gives 201400.
     */
    private static Long exp(Long num, int exp) {
        Long result = (long) (num*Math.pow(10,exp));
        return result;
    }

    public static boolean validate (ExternalSubscription token, Magazine mag) {
        boolean result = false;
        try {
            if (token != null && mag != null  ) {
                DLog.d("SUBBBB", "[" + token.getIssuePattern() + "] " + token.getDateStart() + " - "+token.getDateEnd());
                // The pattern is case-insensitive and find() matches anywhere in the ID. Group 1
                // must hold the year digits and group 2 the issue number.
                Pattern pattern = Pattern.compile(token.getIssuePattern(), Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(mag.getIssueID());
                if (matcher.find()) {
                    Long year = Long.valueOf(matcher.group(1));
                    String s_issue = matcher.group(2);
                    Long issue;

                    // type 1: subscription by issues
                    if (token.getType().intValue() == 1)
                        issue = exp(year, s_issue.length()) + Long.valueOf(s_issue);
                    else
                        issue = dateToInt(mag.getPubDate());

                    // Both ends of the range are inclusive.
                    result = between(token.getDateStart(), issue, token.getDateEnd());
                }
            }
        }catch (NullPointerException ex) {
        }

        return result;
    }

}
