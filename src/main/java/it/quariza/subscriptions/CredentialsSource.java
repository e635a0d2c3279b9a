/*
 * Holds subscription user credentials: read them, replace them, and report whether subscriptions
 * are enabled.
 */
package it.quariza.subscriptions;

import it.quariza.security.SubscriptionAppSecurity;

public interface CredentialsSource {
    public SubscriptionAppSecurity.SubscriptionUserCredentials getCredentials();
    public void setCredentials(SubscriptionAppSecurity.SubscriptionUserCredentials credentials);
    public Boolean isSubEnabled();
}
