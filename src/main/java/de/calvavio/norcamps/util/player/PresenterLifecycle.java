/*
 * Static register, unregister and release calls for a presenter; each body is empty and returns at
 * once.
 */
package de.calvavio.norcamps.util.player;

public final class PresenterLifecycle {

	public static void register(PresenterCallbacks presenter) {
	}
	
	public static void unregister(PresenterCallbacks presenter) {
	}
	
	public static void release(PresenterCallbacks presenter) {
	}
}
