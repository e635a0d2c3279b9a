package it.quariza.subscriptions;

import it.quariza.entities.Magazine;

import java.util.List;

/**
 * One subscription of a logged-in subscriber, as sent by the server in the login answer's "data"
 * array and saved with the credentials. type 1 covers a range of issues (dateStart and dateEnd
 * are year and issue number, e.g. 201401 - 201412), any other type a range of publication dates
 * (packed as IssueValidator does).
 */
public class ExternalSubscription {

	private String token;
	private String issuePattern;
	private Long dateStart;
	private Long dateEnd;
	private Integer type;

	/**
	 * True when one of the subscriptions covers the issue.
	 */
	public static boolean validateIssueId(List<ExternalSubscription> subscriptions, Magazine mag) {
		if (subscriptions != null) {
			for (ExternalSubscription subscription : subscriptions) {
				if (IssueValidator.validate(subscription, mag))
					return true;
			}
		}
		return false;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getIssuePattern() {
		return issuePattern;
	}

	public void setIssuePattern(String issuePattern) {
		this.issuePattern = issuePattern;
	}

	public Long getDateStart() {
		return dateStart;
	}

	public void setDateStart(Long dateStart) {
		this.dateStart = dateStart;
	}

	public Long getDateEnd() {
		return dateEnd;
	}

	public void setDateEnd(Long dateEnd) {
		this.dateEnd = dateEnd;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ExternalSubscription))
			return false;
		ExternalSubscription other = (ExternalSubscription) o;
		return same(token, other.token) && same(issuePattern, other.issuePattern)
				&& same(dateStart, other.dateStart) && same(dateEnd, other.dateEnd)
				&& same(type, other.type);
	}

	@Override
	public int hashCode() {
		return token == null ? 0 : token.hashCode();
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
