/*
 * Checked exception the API layer throws when no network connection is available.
 */
package de.calvavio.norcamps.api;

public class NoConnectionException extends Exception {

	@Override
	public String getMessage() {
		return super.getMessage();
	}
}
