/*
 * Lets a presenter's lifecycle callbacks be attached to a host object.
 */
package de.calvavio.norcamps.util.player;

public interface PresenterHost {

	void attach(PresenterCallbacks presenter);

}
