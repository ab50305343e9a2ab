/*
 * Converts epoch milliseconds to and from text, either as UTC "yyyy-MM-dd HH:mm:ss" through one
 * shared formatter or in a locale's date style. Both UTC methods set the zone on that formatter
 * before each use.
 */
package de.calvavio.norcamps.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatUtil {

	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public static long currentTimeMillis(){
		Date now = new Date();
		return now.getTime();
	}
		
	public static String formatUtc(Long time) {
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		return DATE_FORMAT.format(time);
	}
	
	public static String formatDate(Locale locale, Long time, int dateStyle) {
		DateFormat dateFormat = DateFormat.getDateInstance(dateStyle, locale);
		
		return dateFormat.format(time);
	}
	
	/**
	 * Example: "1970-01-01 00:00:01" gives 1000, and unparsable text throws ParseException.
	 */
	public static long parseUtc(String utcDate) 
	throws ParseException {
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		return DATE_FORMAT.parse(utcDate).getTime();
	}
}
