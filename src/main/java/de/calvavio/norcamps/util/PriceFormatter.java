/*
 * Formats a number with the locale's grouping and decimal separator through
 * NumberFormat.getInstance.
 */
package de.calvavio.norcamps.util;

import java.text.NumberFormat;
import java.util.Locale;

public class PriceFormatter {
	public static String formatNumber(Double number, Locale locale) {
		NumberFormat format = NumberFormat.getInstance(locale);
		return format.format(number);
	}
}
