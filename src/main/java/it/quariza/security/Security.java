/*
 * Contracts shared by the security code: a credentials view with user, login state and permission,
 * a synchronous authenticator, and callbacks for asynchronous login, subscription login,
 * activation state and registration results.
 */
package it.quariza.security;

import android.app.DialogFragment;

public class Security {
	
	public interface SecurityShared <T extends Credentials> {
		public T getCredentials();
	}
	
	public interface AsyncAuthenticatorHandler <T extends Credentials> {
		public void didAuthenticate (T credentials);
	}
	
	public interface Credentials {

		public String getUser();

		public boolean isAuthenticated();

		public String getPermission();
	}
	
	public interface Authenticator <T extends Credentials> {
		/**
		 * Returns Credentials rather than T, so an implementation may return a new object built
		 * from the server reply.
		 */
		public Credentials authenticate (T credentials);
	}

	
	public static interface AsyncSubRegistrationHandler <SubscriptionRegistrationResponse> {
		public void didSubRegistration (SubscriptionRegistrationResponse subscriptionRegistrationResponse, DialogFragment dialog);
	}
	
	public interface AsyncSubAuthenticatorHandler <T extends Credentials> {
		public void didSubAuthenticate (T credentials, boolean completed);	
		public void didSubActive (T credentials, String message, Boolean active);
	}
	
}
