package it.quariza.subscriptions;

import org.apache.commons.validator.routines.EmailValidator;

public class MailValidator {

	/**
	 * False for null and for anything that is not a well-formed e-mail address.
	 */
	public static boolean validate(String mail) {
		return EmailValidator.getInstance().isValid(mail);
	}
}
