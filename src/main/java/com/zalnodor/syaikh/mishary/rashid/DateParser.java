package com.zalnodor.syaikh.mishary.rashid;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates podcast feeds use: RFC 822 ("Tue, 03 Jun 2008 11:05:30 GMT"), ISO 8601
 * ("2008-06-03T11:05:30+0000") and plain "2008-06-03".
 */
public class DateParser {
	private static final String[] PATTERNS = {
		"EEE, d MMM yyyy HH:mm:ss zzz",
		"EEE, d MMM yyyy HH:mm:ss Z",
		"d MMM yyyy HH:mm:ss Z",
		"yyyy-MM-dd'T'HH:mm:ssZ",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd"
	};

	/**
	 * @return The date, or null if the text is in none of the known forms
	 */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		for (String pattern : PATTERNS) {
			try {
				return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
			} catch (ParseException e) {
				// Try the next form
			}
		}
		return null;
	}
}
