package it.quariza.preferences.plistparser.domain;

import it.quariza.utils.DLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Scanner;

/**
 * Object wrapping a {@link java.util.Date} value.
 */
public class Date extends PListObject implements IPListSimpleObject<java.util.Date> {
	
	private static final java.lang.String TAG = "Date";
	
	private static final long serialVersionUID = 3846688440069431376L;
	protected  java.util.Date date;
	
	/**
	 * One formatter per instance, since SimpleDateFormat is not thread-safe. The pattern has no
	 * zone, so text is read in the default time zone, and parse(String) ignores any trailing text
	 * after the seconds.
	 */
	private SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss") ;
	
	public Date() {
		super();
		setType(PListObjectType.DATE);
	}
	
	@Override
	public java.util.Date getValue() {
		return this.date;
	}

	@Override
	public void setValue(java.util.Date val) {
		this.date = val;
	}
	
	/**
	 * Sets the {@link java.util.Date} from a textual representation.
	 * 
	 * @param val Textual representation.
	 */
	@Override
	public void setValue(java.lang.String val) {		
		// Null or empty text clears the stored date rather than throwing.
		if (val == null || val.length()<1) {
			this.date = null;
			return ;
		}
		/*
		 *  if the date is formatted with iso8601 date format, such as: 2009-09-21T03:24:44
		 *  the first element, when splitting by - is an int, otherwise if the date is compatible with
		 *  RFC 822, such as: Mon, 21 Sep 2009 03:24:44, the first token when splitting by -
		 *  is not parsable as an int 
		 */
		Scanner sc = new Scanner(val).useDelimiter("-");
		
		if (sc.hasNextInt()) {
			try {
				// On ParseException the previous date is kept.
				this.date = iso8601Format.parse(val);
			} catch (ParseException e) {
				DLog.e(TAG, "#setValue - error parsing val=" + val);
			}  
		} else {
			// Text that Date.parse cannot read throws IllegalArgumentException to the caller.
			@SuppressWarnings("deprecation")
			long millis = java.util.Date.parse(val.trim());
			
			this.date =  new java.util.Date(millis);
		}
	}
	
}
