/*
 * Rewrites phone number strings using the area code stored under "phone_area_code" for a country:
 * it prepends the code to bare numbers, strips it for local display, and checks a number's leading
 * digits.
 */
package de.calvavio.norcamps.util;

public class PhoneNumbers {

	public static String addAreaCode(String phone, String countryCode) {
		String areaCode = CountryData.getCountryProperty(countryCode, "phone_area_code");
		return areaCode + phone;
	}
	
	public static String normalizePhone(String phone, String currentCountry) {
		// Numbers starting with "0" or "+" are returned unchanged, and only others get the current
		// country's area code.
		if (phone.startsWith("0") || phone.startsWith("+")) {
			return phone;
		}
		return addAreaCode(phone, currentCountry);
	}
	
	/**
	 * Cuts the country's area code off the front, e.g. "+4712345678" becomes "12345678" with code
	 * "+47"; other numbers are returned as is.
	 */
	public static String toLocalFormat(String phone, String countryCode) {
		String areaCode = CountryData.getCountryProperty(countryCode, "phone_area_code");
		return areaCode != null && phone.startsWith(areaCode) ? phone.substring(areaCode.length()) : phone;
	}
	
	public static boolean isMobileNumber(String phone) {
		return phone.startsWith("9") || phone.startsWith("4") || phone.startsWith("58") || phone.startsWith("59"); 
	}
}
