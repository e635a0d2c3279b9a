/*
 * The two kinds of external subscription: by date range or by issue number.
 */
package it.quariza.subscriptions;

public enum SubscriptionType {
    ExtSubscriptionTypeByDates,
    ExtSubscriptionTypeByIssues
}
