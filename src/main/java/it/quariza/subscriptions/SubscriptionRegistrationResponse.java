package it.quariza.subscriptions;

/**
 * The server's answer to a registration: status "0" registered, "1" the user exists, "3" a
 * connection error.
 */
public class SubscriptionRegistrationResponse {

	private String status;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
