/*
 * Lifecycle events a presenter receives: start, stop, resume, pause and destroy.
 */
package de.calvavio.norcamps.util.player;

public interface PresenterCallbacks {

	void start();

	void stop();

	void resume();

	void pause();

	void destroy();

}
