/*
 * Base activity that passes its own lifecycle callbacks on to each presenter registered through
 * attach, so presenters follow start, resume, pause, stop and destroy. Listeners are notified in
 * registration order, and in every method only after the framework call has run. On destroy the
 * list is emptied once all listeners have been told.
 */
package de.calvavio.norcamps;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import de.calvavio.norcamps.util.Logger;
import de.calvavio.norcamps.util.player.PresenterCallbacks;
import de.calvavio.norcamps.util.player.PresenterHost;

import java.util.LinkedList;
import java.util.List;

public abstract class LifecycleActivity extends AppCompatActivity implements PresenterHost {

	private final Logger LOG = Logger.forTag("LC." + getClass().getSimpleName());

	/**
	 * Kept in attach order and not de-duplicated, so a presenter attached twice receives every
	 * event twice.
	 */
	private List<PresenterCallbacks> lifecycleListeners = new LinkedList<PresenterCallbacks>();


	@Override
	public final void attach(final PresenterCallbacks callbacks) {
		lifecycleListeners.add(callbacks);
	} // attach()

	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    } // onCreate()


	@Override
	protected void onDestroy() {
		super.onDestroy();

		LOG.debug("onDestroy() entered");

		for (PresenterCallbacks callbacks : lifecycleListeners) {
			callbacks.destroy();
		}
		// Dropping the references after destroy means this instance never notifies these
		// presenters again.
		lifecycleListeners.clear();
	} // onDestroy()


	@Override
	protected void onPause() {
		LOG.debug("onPause() entered");
		super.onPause();
		for (PresenterCallbacks callbacks : lifecycleListeners) {
			callbacks.pause();
		}
	} // onPause()



	@Override
	protected void onResume() {
		LOG.debug("onResume() entered");
		super.onResume();
		for (PresenterCallbacks callbacks : lifecycleListeners) {
			callbacks.resume();
		}
	} // onResume()


	@Override
	protected void onStart() {
		LOG.debug("onStart() entered");
		super.onStart();
		for (PresenterCallbacks callbacks : lifecycleListeners) {
			callbacks.start();
		}
	} // onStart()



	@Override
	protected void onStop() {
		LOG.debug("onStop() entered");
		super.onStop();
		for (PresenterCallbacks callbacks : lifecycleListeners) {
			callbacks.stop();
		}
	} // onStop()

} // abstract class LifecycleActivity
