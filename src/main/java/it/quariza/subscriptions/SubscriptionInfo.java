/*
 * Holds the registration form's values, which are set only by the constructor and read through
 * getters. No setters exist.
 */
package it.quariza.subscriptions;

/**
 * The registration form's fields. Validator checks the annotated ones; the password is held as its
 * MD5 hash, so an empty password is the hash of "".
 */
public class SubscriptionInfo {

	/**
	 * Each constraint carries its own error_message number, which Validator uses when that check
	 * fails.
	 */
	@Required(error_message = 1)
	private String first_name;
	@Required(error_message = 2)
	private String last_name;
	/**
	 * company through country carry no annotation, so they may be empty.
	 */
	private String company;
	private String address;
	private String zip_code;
	private String city;
	private String country;
	/**
	 * email has two checks, each with its own number, so a missing address and a malformed one are
	 * told apart.
	 */
	@Required(error_message = 3)
	@Mail(error_message = 4)
	private String email;
	@Required(error_message = 5)
	private String password;

	public SubscriptionInfo(String first_name, String last_name, String company, String address,
			String zip_code, String city, String country, String email, String password) {
		this.first_name = first_name;
		this.last_name = last_name;
		this.company = company;
		this.address = address;
		this.zip_code = zip_code;
		this.city = city;
		this.country = country;
		this.email = email;
		this.password = password;
	}

	public String getFirst_name() {
		return first_name;
	}

	public String getLast_name() {
		return last_name;
	}

	public String getCompany() {
		return company;
	}

	public String getAddress() {
		return address;
	}

	public String getZip_code() {
		return zip_code;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}
}
